/*
 * Turns an "action" message whose payload event is "feedback_resolution" into a card for
 * confirming whether a feedback ticket was resolved, or returns null otherwise. Payload fields are
 * read through feedbackString and feedbackLong, and fixed labels fill in missing ones. The options
 * are normalized through FeedbackResolutionValue.from and, when none are usable, replaced by the
 * two default outcomes. confirmationLabel and matchesPersistedSubmission then read the parsed
 * selection, the lowercased status and the trimmed comment.
 */
package sg.weltevio.next.domain.model

data class FeedbackResolutionCard(
    val eventOid: String,
    val ticketOid: String,
    val ticketNo: String?,
    val title: String,
    val text: String,
    val question: String,
    val options: List<FeedbackResolutionOption>,
    val selectedValue: FeedbackResolutionValue?,
    val comment: String,
    val recordedAt: Long?,
    val status: String,
    val userStatusLabel: String,
    val platformLabel: String?,
    val releaseVersion: String?
) {
    val confirmationLabel: String?
        get() = when {
            // The resolved branch is checked first, so a RESOLVED selection with status "reopened"
            // still gets the resolved label.
            selectedValue == FeedbackResolutionValue.RESOLVED || status == "resolved" ->
                userStatusLabel.takeIf { it.isNotBlank() && it != "已上线" } ?: "已确认解决"
            selectedValue == FeedbackResolutionValue.UNRESOLVED || status == "reopened" ->
                userStatusLabel.takeIf { it.isNotBlank() && it != "已上线" } ?: "已重新打开"
            else -> null
        }

    /**
     * The stored comment was trimmed in from(), so trimming the incoming one lets " ok " match a
     * stored "ok".
     */
    fun matchesPersistedSubmission(
        value: FeedbackResolutionValue,
        comment: String
    ): Boolean {
        return selectedValue == value && this.comment == comment.trim()
    }

    companion object {
        /**
         * Returns null for a non-action type, a missing payload, another event name, or a missing
         * event_oid or ticket_oid.
         */
        fun from(message: Message): FeedbackResolutionCard? {
            if (message.type != "action") {
                return null
            }

            val payload = message.payload ?: return null
            if (payload.feedbackString("event") != "feedback_resolution") {
                return null
            }

            val eventOid = payload.feedbackString("event_oid") ?: return null
            val ticketOid = payload.feedbackString("ticket_oid") ?: return null
            // A missing or non-list "options" becomes empty. Duplicate values keep only their
            // first entry.
            val options = (payload["options"] as? List<*>).orEmpty()
                .mapNotNull { rawOption ->
                    val option = rawOption as? Map<*, *> ?: return@mapNotNull null
                    val value = FeedbackResolutionValue.from(option["value"]?.toString())
                        ?: return@mapNotNull null
                    // A blank or missing label falls back to the outcome's defaultLabel.
                    val label = option["label"]?.toString()?.trim()?.ifEmpty { null }
                        ?: value.defaultLabel
                    FeedbackResolutionOption(value, label)
                }
                .distinctBy { it.value }
                .ifEmpty {
                    // Used when no option survives parsing, so the card always offers both
                    // outcomes.
                    listOf(
                        FeedbackResolutionOption(
                            value = FeedbackResolutionValue.RESOLVED,
                            label = FeedbackResolutionValue.RESOLVED.defaultLabel
                        ),
                        FeedbackResolutionOption(
                            value = FeedbackResolutionValue.UNRESOLVED,
                            label = FeedbackResolutionValue.UNRESOLVED.defaultLabel
                        )
                    )
                }

            val selectedValue = FeedbackResolutionValue.from(payload.feedbackString("selected_value"))
            // A missing status becomes an empty string, which matches neither "resolved" nor
            // "reopened".
            val status = payload.feedbackString("status").orEmpty().lowercase()
            return FeedbackResolutionCard(
                eventOid = eventOid,
                ticketOid = ticketOid,
                ticketNo = payload.feedbackString("ticket_no"),
                title = payload.feedbackString("title") ?: "反馈结果确认",
                text = payload.feedbackString("text") ?: message.text.orEmpty().trim(),
                question = payload.feedbackString("question") ?: "这个问题已经解决了吗？",
                options = options,
                selectedValue = selectedValue,
                comment = (payload["comment"] as? String)?.trim().orEmpty(),
                recordedAt = payload.feedbackLong("recorded_at"),
                status = status,
                userStatusLabel = payload.feedbackString("user_status_label")
                    ?: when {
                        // Same precedence as confirmationLabel: resolved is tested before
                        // reopened, and anything else gets the neutral label.
                        selectedValue == FeedbackResolutionValue.RESOLVED ||
                            status == "resolved" -> "已确认解决"
                        selectedValue == FeedbackResolutionValue.UNRESOLVED ||
                            status == "reopened" -> "已重新打开"
                        else -> "已上线"
                    },
                platformLabel = payload.feedbackString("platform_label")
                    ?: payload.feedbackString("platform"),
                releaseVersion = payload.feedbackString("release_version")
            )
        }
    }
}
