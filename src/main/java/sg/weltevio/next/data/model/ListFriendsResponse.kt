/*
 * Reply carrying friends as user records, with error code and message.
 */
package sg.weltevio.next.data.model

data class ListFriendsResponse(
    val error: Int,
    val msg: String,
    val friends: List<UserDto>
)
