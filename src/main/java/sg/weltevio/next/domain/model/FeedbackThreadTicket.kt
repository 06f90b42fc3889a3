/*
 * Immutable value for one feedback ticket, holding a raw status string beside a separate display
 * label, plus timestamps and a needs-reply flag.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadTicket(
    val oid: String,
    val ticketNo: String,
    val title: String,
    val narrative: String,
    val status: String,
    val statusLabel: String,
    val chatOid: String,
    val submittedAt: Long,
    val updatedAt: Long,
    val latestText: String,
    val needsReply: Boolean,
)
