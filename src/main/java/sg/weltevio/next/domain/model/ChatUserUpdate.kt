package sg.weltevio.next.domain.model

/**
 * Carries ownerId alongside oid; remark and avatarFrameId default to null.
 */
data class ChatUserUpdate(
    val oid: String,
    val ownerId: String,
    val name: String,
    val gender: String,
    val avatarPath: String?,
    val avatarFrameId: String? = null,
    val lastPublishedAt: Long,
    val remark: String? = null,
)
