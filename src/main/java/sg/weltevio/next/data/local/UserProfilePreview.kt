/*
 * A user's display name with optional avatar path and frame id.
 */
package sg.weltevio.next.data.local

data class UserProfilePreview(
    val userOid: String,
    val displayName: String,
    val avatarPath: String?,
    val avatarFrameId: String?,
)
