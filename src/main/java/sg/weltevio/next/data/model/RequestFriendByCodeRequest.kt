/*
 * Gson-serialized body that sends a single invite code under invite_code.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RequestFriendByCodeRequest(
    @SerializedName("invite_code") val inviteCode: String
)
