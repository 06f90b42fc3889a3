package sg.weltevio.next.data.model

/**
 * 上传贴纸响应
 */
data class UploadStickerResponse(
    val error: Int,
    val msg: String,
    val sticker: StickerDto?
)
