/*
 * Chat summary for one owner and peer, holding the latest message, read position, unread count and
 * per-chat block, pin and mute state.
 */
package sg.weltevio.next.domain.model

/**
 * The flags and pinnedAt have defaults, so callers may leave them out.
 */
data class Chat(
    val oid: String,
    val ownerId: String,
    val peerUser: ChatPeer,
    val lastMessage: ChatMessage?,
    val lastReadMessageOid: String?,
    val lastMessageAt: Long,
    val unread: Boolean,
    val unreadCount: Int,
    val isBlocked: Boolean = false,
    val iBlocked: Boolean = false,
    val theyBlocked: Boolean = false,
    val isLitOnly: Boolean = false,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val pinnedAt: Long? = null
)
