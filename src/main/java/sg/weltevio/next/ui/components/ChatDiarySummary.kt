package sg.weltevio.next.ui.components

/** 文本合并预览 + 首张图路径 + 图片数量 */
data class ChatDiarySummary(
    val text: String,
    val firstImagePath: String?,
    val imageCount: Int,
)
