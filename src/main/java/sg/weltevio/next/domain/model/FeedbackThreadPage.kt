/*
 * Holds one page of tickets, whether more exist, and a needs-reply count.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadPage(
    val tickets: List<FeedbackThreadTicket>,
    val hasMore: Boolean,
    val needsReplyCount: Int,
)
