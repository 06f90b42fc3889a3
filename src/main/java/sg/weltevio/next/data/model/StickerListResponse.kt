/*
 * Sticker list reply with an error code, a message, the stickers, and categories that may be null.
 */
package sg.weltevio.next.data.model

data class StickerListResponse(
    val error: Int,
    val msg: String,
    val stickers: List<StickerDto>,
    val categories: List<StickerCategoryDto>? = null
)
