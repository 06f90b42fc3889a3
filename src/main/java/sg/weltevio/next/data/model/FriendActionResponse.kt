/*
 * Result of a friend action: an error code and a message.
 */
package sg.weltevio.next.data.model

data class FriendActionResponse(
    val error: Int,
    val msg: String
)
