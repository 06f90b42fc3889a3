/*
 * Reply to deleting a chat, holding an integer error code and a message.
 */
package sg.weltevio.next.data.model

data class DeleteChatResponse(
    val error: Int,
    val msg: String
)
