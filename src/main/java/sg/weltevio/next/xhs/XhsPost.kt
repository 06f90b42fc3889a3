package sg.weltevio.next.xhs

/**
 * 一条待发布的内容：标题 / 正文 / 话题标签。
 *
 * @param flavor 当前角度内的风格编号，[XhsPostGenerator.rerollTitle] 只在同风格候选里换标题。
 */
data class XhsPost(
    val angle: XhsPostAngle,
    val title: String,
    val body: String,
    val tags: List<String>,
    val flavor: Int = 0,
) {
    /** 标签拼成一行，追加在正文末尾粘贴即可 */
    val tagLine: String get() = tags.joinToString(" ")

    /** 复制到小红书时用的整段正文（正文 + 空行 + 标签） */
    val bodyWithTags: String get() = "$body\n\n$tagLine"
}
