package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.Message
import java.util.Date

// ──────────────────────────────────────────────────
// 对话 (Message)
// ──────────────────────────────────────────────────

data class MessageDto(
    val oid: String,
    @SerializedName("user_oid") val userOid: String?,
    val type: String,
    val text: String?,
    val payload: Map<String, Any>?,
    @SerializedName("client_msg_id") val clientMsgId: String?,
    @SerializedName("created_at") val createdAt: Long,
    val status: String? = "visible",
    @SerializedName("revoke_deadline_at") val revokeDeadlineAt: Long? = null,
    @SerializedName("created_at_ms") val createdAtMilliseconds: Long? = null
) {
    /**
     * Uses createdAtMilliseconds when present; otherwise createdAt is treated as seconds, so
     * 1700000000 becomes Date(1700000000000). revokeDeadlineAt is also scaled from seconds. The
     * three trailing false values are passed by position, so they depend on Message's parameter
     * order.
     */
    fun toDomain(): Message = Message(
        oid = oid,
        userOid = userOid ?: "",
        type = type,
        text = text,
        payload = payload,
        clientMsgId = clientMsgId,
        createdAt = Date(createdAtMilliseconds ?: (createdAt * 1000)),
        status = status ?: "visible",
        revokeDeadlineAt = revokeDeadlineAt?.let { Date(it * 1000) },
        false,
        false,
        false
    )
}
