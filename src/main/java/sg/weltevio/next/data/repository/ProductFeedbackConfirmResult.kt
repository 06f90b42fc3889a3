/*
 * Pairs a nullable feedback ticket with a nullable message; either can be absent independently of
 * the other.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.FeedbackTicketDto
import sg.weltevio.next.domain.model.Message

data class ProductFeedbackConfirmResult(
    val ticket: FeedbackTicketDto?,
    val message: Message?
)
