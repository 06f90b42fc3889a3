/*
 * Server reply holding an error code, message text and a list of message records.
 */
package sg.weltevio.next.data.model

data class MessageListResponse(
    val error: Int,
    val msg: String,
    val messages: List<MessageDto>
)
