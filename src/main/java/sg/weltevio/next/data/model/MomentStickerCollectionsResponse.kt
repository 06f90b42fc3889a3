/*
 * Reply listing sticker collections, with an error code and message beside them.
 */
package sg.weltevio.next.data.model

data class MomentStickerCollectionsResponse(
    val error: Int,
    val msg: String,
    val collections: List<MomentStickerCollectionDto>,
)
