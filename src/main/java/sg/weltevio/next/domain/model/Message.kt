/*
 * Holds one chat message with its sender, content, timestamps and local sending flags, and tells
 * whether it is the caller's own or revoked.
 */
package sg.weltevio.next.domain.model

import java.util.Date

/**
 * 消息领域模型
 */
data class Message(
    val oid: String,
    val userOid: String,
    val type: String,
    val text: String?,
    val payload: Map<String, Any>?,
    val clientMsgId: String?,
    val createdAt: Date,
    val status: String = "visible",
    val revokeDeadlineAt: Date? = null,
    val isPending: Boolean = false, // 是否为本地待发送消息
    val showPendingStatus: Boolean = false, // 是否显示待发送状态
    val isFailed: Boolean = false // 是否为发送失败消息
) {
    fun isMe(myUserOid: String): Boolean = userOid == myUserOid
    /**
     * Only the exact status string "revoked" counts, and status defaults to "visible".
     */
    fun isRevoked(): Boolean = status == "revoked"
}
