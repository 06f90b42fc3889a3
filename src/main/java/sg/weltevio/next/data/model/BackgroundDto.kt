/*
 * Describes a background by oid and type, with nullable w, h, size and path.
 */
package sg.weltevio.next.data.model

data class BackgroundDto(
    val oid: String,
    val type: String,
    val w: Int?,
    val h: Int?,
    val size: Int?,
    val path: String?
)
