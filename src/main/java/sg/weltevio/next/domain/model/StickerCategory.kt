/*
 * Groups one list of stickers under a titled, typed category with a sort order.
 */
package sg.weltevio.next.domain.model

data class StickerCategory(
    val oid: String,
    val type: String,
    val title: String,
    val icon: String?,
    val sortOrder: Int,
    val stickers: List<Sticker>
)
