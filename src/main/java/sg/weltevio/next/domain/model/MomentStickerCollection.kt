/*
 * Groups ordered sticker items under a title and scene, with a default visible count.
 */
package sg.weltevio.next.domain.model

data class MomentStickerCollection(
    val oid: String,
    val title: String,
    val scene: String,
    val defaultVisibleCount: Int,
    val sortOrder: Int,
    val items: List<MomentStickerItem>,
)
