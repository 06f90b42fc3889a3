package sg.weltevio.next.data.model

/**
 * 上传背景图响应
 */
data class UploadBackgroundResponse(
    val error: Int,
    val msg: String,
    val background: BackgroundDto?
)
