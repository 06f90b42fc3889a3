/*
 * Parses an action message with event feedback_discarded into a marker naming the discarded draft.
 * Returns null for any other message or when feedbackString yields no draft_oid. discardedAt may
 * be null.
 */
package sg.weltevio.next.domain.model

data class FeedbackDiscardedMarker(val draftOid: String, val discardedAt: Long?) {
    companion object {
        fun from(message: Message): FeedbackDiscardedMarker? {
            if (message.type != "action") return null
            val payload = message.payload ?: return null
            if (payload.feedbackString("event") != "feedback_discarded") return null
            val draft = payload.feedbackString("draft_oid") ?: return null
            val discardedAt = payload.feedbackLong("discarded_at")
            return FeedbackDiscardedMarker(draft, discardedAt)
        }
    }
}
