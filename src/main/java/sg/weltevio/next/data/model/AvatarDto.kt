/*
 * Describes an avatar by oid, with nullable h, size and path.
 */
package sg.weltevio.next.data.model

data class AvatarDto(
    val oid: String,
    val h: Int?,
    val size: Int?,
    val path: String?
)
