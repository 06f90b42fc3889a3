package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：设置好友备注请求体。 */
data class SetFriendRemarkRequest(
    @SerializedName("friend_oid")
    val friendOid: String,
    val remark: String
)
