/*
 * Converts a parsed reply response into a domain reply pairing the ticket with the message.
 */
package sg.weltevio.next.data.model

import sg.weltevio.next.domain.model.FeedbackThreadReply

data class FeedbackThreadReplyDto(
    val error: Int = 0,
    val msg: String? = null,
    val ticket: FeedbackThreadTicketDto? = null,
    val message: MessageDto? = null
) {
    fun toDomain(): FeedbackThreadReply? {
        // Both parts are required, so a missing or unconvertible ticket or message yields null.
        val domainTicket = ticket?.toDomain() ?: return null
        val domainMessage = message?.toDomain() ?: return null
        return FeedbackThreadReply(domainTicket, domainMessage)
    }
}
