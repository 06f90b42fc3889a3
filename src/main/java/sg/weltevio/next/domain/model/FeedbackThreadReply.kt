/*
 * Pairs a feedback ticket with a message in one value.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadReply(
    val ticket: FeedbackThreadTicket,
    val message: Message,
)
