/*
 * Carries the integer error code and text message returned by a sticker deletion.
 */
package sg.weltevio.next.data.model

data class DeleteStickerResponse(
    val error: Int,
    val msg: String
)
