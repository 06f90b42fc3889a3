/*
 * Gson-serialized body that names the target user's oid under to_user_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RequestFriendRequest(
    @SerializedName("to_user_oid") val toUserOid: String
)
