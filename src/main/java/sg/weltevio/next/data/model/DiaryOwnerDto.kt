/*
 * Describes a diary's owner by oid, name and gender, all non-null strings.
 */
package sg.weltevio.next.data.model

data class DiaryOwnerDto(
    val oid: String,
    val name: String,
    val gender: String,
)
