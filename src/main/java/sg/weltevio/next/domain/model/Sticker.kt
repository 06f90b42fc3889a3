package sg.weltevio.next.domain.model

// Sticker Models
data class Sticker(
    val oid: String,
    val w: Int?,
    val h: Int?,
    val size: Int?,
    val source: String,
    val lastUsedAt: Long?,
    val path: String?,
    val kind: String? = null,
    val isFavorited: Boolean = true,
    val packOid: String? = null,
    val assetOid: String? = null
)
