/*
 * Describes one sticker entry by its sticker, pack and asset identifiers, plus a path and an
 * optional description, dimensions and size.
 */
package sg.weltevio.next.domain.model

data class MomentStickerItem(
    val oid: String,
    val title: String,
    val description: String?,
    val stickerOid: String,
    val stickerPath: String,
    val w: Int?,
    val h: Int?,
    val size: Int?,
    val packOid: String,
    val assetOid: String,
)
