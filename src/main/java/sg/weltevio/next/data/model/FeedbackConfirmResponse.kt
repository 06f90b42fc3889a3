/*
 * Confirm response carrying an error code and msg, with ticket and message defaulting to null.
 */
package sg.weltevio.next.data.model

data class FeedbackConfirmResponse(
    val error: Int,
    val msg: String,
    val ticket: FeedbackTicketDto? = null,
    val message: MessageDto? = null,
)
