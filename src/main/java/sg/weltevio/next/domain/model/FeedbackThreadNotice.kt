/*
 * Builds a ticket notice from another user's message whose payload has a ticket oid and an event
 * starting with feedback_. Any other message gives null.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadNotice(
    val ticketOid: String,
    val title: String,
    val statusLabel: String,
    val text: String,
) {
    companion object {
        fun from(message: Message, myUserOid: String): FeedbackThreadNotice? {
            if (message.userOid == myUserOid) return null
            val payload = message.payload ?: return null
            val ticketOid = payload.threadString("ticket_oid") ?: return null
            val event = payload.threadString("event") ?: return null
            if (!event.startsWith("feedback_")) return null
            // A missing title or status label falls back to fixed text. The status fallback for
            // feedback_ticket differs from the one for other feedback_ events.
            return FeedbackThreadNotice(
                ticketOid = ticketOid,
                title = payload.threadString("title") ?: "反馈有新进展",
                statusLabel = payload.threadString("user_status_label")
                    ?: if (event == "feedback_ticket") "已收到" else "反馈更新",
                text = message.text.orEmpty().trim(),
            )
        }
    }
}
