/*
 * Holds a chat contact's profile fields and derives the name to show for that contact.
 */
package sg.weltevio.next.domain.model

data class ChatPeer(
    val oid: String,
    val name: String,
    val gender: String,
    val acc: String?,
    val avatarPath: String?,
    val avatarFrameId: String? = null,
    val nameColorId: String? = null,
    val remark: String? = null,
    val isPro: Boolean = false,
    val botRole: String? = null,
) {
    /**
     * A non-blank remark wins over name; a whitespace-only remark falls through to name, and a
     * blank name gives the fixed fallback label.
     */
    val displayName: String
        get() = when {
            !remark.isNullOrBlank() -> remark
            name.isNotBlank() -> name
            else -> "用户"
        }
}
