/*
 * Room entity for a chat message cached on the device, with its text, payload, timestamps and
 * flags for pending, failed and sent by me.
 */
package sg.weltevio.next.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.Date

/**
 * The composite key lets one oid be cached separately for each owner_id and chat. createdAt is
 * stored in the sent_at column, so queries must use that name.
 */
@Entity(tableName = "cached_chat_messages", primaryKeys = ["owner_id", "chat_oid", "cache_key"])
data class CachedChatMessage(
    @ColumnInfo(name = "owner_id") val ownerId: String,
    @ColumnInfo(name = "chat_oid") val chatOid: String,
    @ColumnInfo(name = "cache_key") val cacheKey: String,
    val oid: String,
    @ColumnInfo(name = "user_oid") val userOid: String,
    val type: String,
    val text: String?,
    val payload: Map<String, Any>?,
    @ColumnInfo(name = "client_msg_id") val clientMsgId: String?,
    @ColumnInfo(name = "sent_at") val createdAt: Date,
    val status: String,
    @ColumnInfo(name = "revoke_deadline_at") val revokeDeadlineAt: Date?,
    @ColumnInfo(name = "is_pending") val isPending: Boolean,
    @ColumnInfo(name = "show_pending_status") val showPendingStatus: Boolean,
    @ColumnInfo(name = "is_failed") val isFailed: Boolean,
    @ColumnInfo(name = "is_from_me") val isFromMe: Boolean,
)
