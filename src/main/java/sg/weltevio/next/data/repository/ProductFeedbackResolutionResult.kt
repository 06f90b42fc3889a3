/*
 * Bundles event, audit-event and ticket ids with the resolution value, comment, recordedAt and
 * ticket status; unlike the other results here, every field is non-null.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.Message

data class ProductFeedbackResolutionResult(
    val eventOid: String,
    val auditEventOid: String,
    val ticketOid: String,
    val value: FeedbackResolutionValue,
    val comment: String,
    val recordedAt: Long,
    val ticketStatus: String,
    val ticketStatusLabel: String,
    val message: Message
)
