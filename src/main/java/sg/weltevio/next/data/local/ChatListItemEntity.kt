package sg.weltevio.next.data.local

/**
 * Chat row state as seen by ownerId; flags default to false and pinnedAt to null.
 */
data class ChatListItemEntity(
    val ownerId: String,
    val chatOid: String,
    val lastReadMessageOid: String?,
    val lastMessageAt: Long,
    val unread: Boolean,
    val unreadCount: Int,
    val isLitOnly: Boolean = false,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val pinnedAt: Long? = null,
)
