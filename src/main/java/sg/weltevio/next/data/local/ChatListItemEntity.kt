/*
 * Room row holding one owner's list state for a chat: read position, last activity time, unread
 * counts, and pin and mute flags.
 */
package sg.weltevio.next.data.local

import androidx.room.Entity

/**
 * The composite key allows one row per owner and chat.
 */
@Entity(tableName = "chat_list_items", primaryKeys = ["ownerId", "chatOid"])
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
