/*
 * Reply carrying friend request items plus the error code and message.
 */
package sg.weltevio.next.data.model

data class ListFriendRequestsResponse(
    val error: Int,
    val msg: String,
    val requests: List<FriendRequestItem>
)
