/*
 * Turns an action message whose payload event is feedback_preview or feedback_ticket into a flat
 * card model and derives its one-line list text. from() rejects every other message. It then reads
 * each field through three private readers that turn blank strings, numeric strings and loose
 * boolean spellings into null or typed values. Missing fields fall back to alternate keys or fixed
 * defaults.
 */
package sg.weltevio.next.domain.model

data class FeedbackCard(
    val kind: FeedbackCardKind,
    val draftOid: String?,
    val ticketOid: String?,
    val ticketNo: String?,
    val previewRevision: String?,
    val title: String,
    val narrative: String,
    val status: FeedbackTicketStatus,
    val platform: String?,
    val appVersion: String?,
    val appBuild: String?,
    val osVersion: String?,
    val deviceModel: String?,
    val page: String?,
    val screenshotCount: Int,
    val diagnosticsAttached: Boolean,
) {
    /**
     * A PREVIEW card shows a confirmation prompt with its title. A TICKET card shows the ticket
     * number when present, joined to the status display name, e.g. ticketNo "F-12" gives "反馈 F-12
     * · " followed by the display name.
     */
    val listPreview: String
        get() = when (kind) {
            FeedbackCardKind.PREVIEW -> "请确认反馈：$title"
            FeedbackCardKind.TICKET -> {
                val label = ticketNo?.let { "反馈 $it" } ?: "反馈"
                "$label · ${status.displayName}"
            }
        }

    companion object {
        fun from(message: Message): FeedbackCard? {
            // Returns null for a non-action message, a missing payload, a missing or blank event,
            // or an event other than the two known ones.
            if (message.type != "action") return null
            val payload = message.payload ?: return null
            val event = readString(payload, "event") ?: return null
            val kind = when (event) {
                "feedback_preview" -> FeedbackCardKind.PREVIEW
                "feedback_ticket" -> FeedbackCardKind.TICKET
                else -> return null
            }

            // An absent or blank status falls back by kind: awaiting_confirmation for a preview,
            // received for a ticket.
            val status = FeedbackTicketStatus.from(
                readString(payload, "status") ?: when (kind) {
                    FeedbackCardKind.PREVIEW -> "awaiting_confirmation"
                    FeedbackCardKind.TICKET -> "received"
                },
            )

            // ticketOid falls back to the generic "oid" key. Version and build prefer the
            // "reported_" keys. The narrative falls back to the trimmed message text, which may be
            // empty. A count or flag that is missing or can't be parsed becomes 0 or false.
            return FeedbackCard(
                kind = kind,
                draftOid = readString(payload, "draft_oid"),
                ticketOid = readString(payload, "ticket_oid") ?: readString(payload, "oid"),
                ticketNo = readString(payload, "ticket_no"),
                previewRevision = readString(payload, "preview_revision"),
                title = readString(payload, "title") ?: "用户反馈",
                narrative = readString(payload, "narrative") ?: message.text.orEmpty().trim(),
                status = status,
                platform = readString(payload, "platform"),
                appVersion = readString(payload, "reported_app_version") ?: readString(payload, "app_version"),
                appBuild = readString(payload, "reported_build") ?: readString(payload, "app_build"),
                osVersion = readString(payload, "os_version"),
                deviceModel = readString(payload, "device_model"),
                page = readString(payload, "page"),
                screenshotCount = readInt(payload, "screenshot_count") ?: 0,
                diagnosticsAttached = readBoolean(payload, "diagnostics_attached") ?: false,
            )
        }

        private fun readString(payload: Map<String, Any?>, key: String): String? {
            // Non-string values and whitespace-only strings become null, so a title of "  " gets
            // the default title.
            return (payload[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }

        private fun readInt(payload: Map<String, Any?>, key: String): Int? {
            // Numbers are truncated, so 2.9 becomes 2. Strings must be whole integers, so "2.5"
            // gives null.
            return when (val value = payload[key]) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
        }

        private fun readBoolean(payload: Map<String, Any?>, key: String): Boolean? {
            // A number counts as true unless its truncated value is zero, so 0.5 reads as false.
            // Strings match case-insensitively, so "YES" gives true, and any other text gives
            // null.
            return when (val value = payload[key]) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.lowercase()) {
                    "true", "1", "yes" -> true
                    "false", "0", "no" -> false
                    else -> null
                }
                else -> null
            }
        }
    }
}
