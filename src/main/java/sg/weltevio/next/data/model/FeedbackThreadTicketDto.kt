package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.FeedbackThreadTicket

data class FeedbackThreadTicketDto(
    val oid: String? = null,
    @SerializedName("ticket_no") val ticketNo: String? = null,
    val title: String? = null,
    val narrative: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("chat_oid") val chatOid: String? = null,
    @SerializedName("submitted_at") val submittedAt: Long? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null,
    @SerializedName("latest_text") val latestText: String? = null,
    @SerializedName("needs_reply") val needsReply: Boolean? = null,
) {
    /**
     * Returns null when the ticket oid or the chat oid is missing or blank after trimming, so
     * callers must skip such tickets.
     */
    fun toDomain(): FeedbackThreadTicket? {
        val ticketOid = oid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val chatOid = this.chatOid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A missing submission time becomes 0, and a missing update time falls back to it; for
        // example, submittedAt 1700 with no updatedAt gives updatedAt 1700.
        val submittedAtMillis = submittedAt ?: 0L
        return FeedbackThreadTicket(
            oid = ticketOid,
            ticketNo = ticketNo?.trim().orEmpty(),
            title = title?.trim()?.takeIf { it.isNotEmpty() } ?: "我的反馈",
            narrative = narrative?.trim().orEmpty(),
            status = status?.trim().orEmpty(),
            statusLabel = statusLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "处理中",
            chatOid = chatOid,
            submittedAt = submittedAtMillis,
            updatedAt = updatedAt ?: submittedAtMillis,
            latestText = latestText?.trim().orEmpty(),
            needsReply = needsReply == true,
        )
    }
}
