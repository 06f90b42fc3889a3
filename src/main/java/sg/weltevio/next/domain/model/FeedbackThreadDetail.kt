/*
 * Holds one ticket, its loaded messages, and whether more messages remain.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadDetail(
    val ticket: FeedbackThreadTicket,
    val messages: List<Message>,
    val hasMore: Boolean
)
