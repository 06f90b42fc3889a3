/*
 * Request body carrying a single action string whose allowed values are not checked here.
 */
package sg.weltevio.next.data.model

data class HandleFriendRequestRequest(
    val action: String
)
