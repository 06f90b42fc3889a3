/*
 * One friend request, with the sender nested as a UserDto and snake_case keys mapped by Gson.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FriendRequestItem(
    val oid: String,
    @SerializedName("from_user") val fromUser: UserDto,
    val status: String,
    val source: String,
    @SerializedName("created_at") val createdAt: Long
)
