/*
 * Server reply listing chats, plus an optional list of user updates.
 */
package sg.weltevio.next.data.model

data class ChatListResponse(
    val error: Int,
    val msg: String,
    val chats: List<ChatDto>,
    val updates: List<ChatUserUpdateDto>? = null
)
