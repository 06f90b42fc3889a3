package sg.weltevio.next.data.local

import java.util.Date

data class CachedChatMessage(
    val ownerId: String,
    val chatOid: String,
    val cacheKey: String,
    val oid: String,
    val userOid: String,
    val type: String,
    val text: String?,
    val payload: Map<String, Any?>?,
    val clientMsgId: String?,
    val createdAt: Date,
    val status: String,
    val revokeDeadlineAt: Date?,
    val isPending: Boolean,
    val showPendingStatus: Boolean,
    val isFailed: Boolean,
)
