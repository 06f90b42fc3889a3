/*
 * Enumerates the fonts a user can pick, each with a display name and a short description. Only
 * BUILT_IN and SYSTEM_DEFAULT keep the false default for isProOnly.
 */
package sg.weltevio.next.data.local

enum class AppFontOption(
    val displayName: String,
    val description: String,
    val isProOnly: Boolean = false,
) {
    BUILT_IN("内置字体", "文泉驿微米黑，清晰耐读"),
    SYSTEM_DEFAULT("系统默认", "跟随手机系统字体"),
    /**
     * Every entry from here to the end sets isProOnly to true.
     */
    SOURCE_HAN_SERIF("思源宋体", "典雅宋体，适合长文阅读", isProOnly = true),
    HUIWEN_MINCHO("汇文明朝体", "仿铅印明朝体，适合书卷长文", isProOnly = true),
    KINGHWA_OLD_SONG("京华老宋体", "复古老宋体，字面古朴醒目", isProOnly = true),
    LXGW_WENKAI("霞鹜文楷", "温润文楷，兼具手写气息", isProOnly = true),
    XIAOLAI("小赖字体", "可爱手写，轻松自然", isProOnly = true),
    MA_SHAN_ZHENG("马善政楷书", "洒脱毛笔，富有书写感", isProOnly = true),
    ZCOOL_KUAILE("站酷快乐体", "圆润活泼，轻松有趣", isProOnly = true),
    ZCOOL_QINGKE_HUANGYOU("站酷庆科黄油体", "细长醒目，适合个性标题", isProOnly = true),
}
