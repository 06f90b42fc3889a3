/*
 * Lists five platforms, each pairing a Chinese display label with its homepage URL, in declaration
 * order.
 */
package sg.weltevio.next.ui.screens

internal enum class InvitationPlatform(
    val label: String,
    val website: String,
) {
    XIAOHONGSHU("小红书", "https://www.xiaohongshu.com/"),
    DOUYIN("抖音", "https://www.douyin.com/"),
    KUAISHOU("快手", "https://www.kuaishou.com/"),
    BILIBILI("B 站", "https://www.bilibili.com/"),
    ZHIHU("知乎", "https://www.zhihu.com/"),
}
