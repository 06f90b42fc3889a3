/*
 * Holds a required oid; name and gender are optional and default to null.
 */
package sg.weltevio.next.data.model

data class PullDiaryOwnerDto(
    val oid: String,
    val name: String? = null,
    val gender: String? = null
)
