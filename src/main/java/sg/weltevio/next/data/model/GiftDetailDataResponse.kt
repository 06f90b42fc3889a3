/*
 * Holds one decoded gift-detail reply: an error code, message and optional gift.
 */
package sg.weltevio.next.data.model

data class GiftDetailDataResponse(
    val error: Int,
    val msg: String,
    val gift: GiftDetailDto? = null,
)
