/*
 * Names the user to open a chat with, serialized as target_user_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class OpenChatRequest(
    @SerializedName("target_user_oid")
    val targetUserOid: String
)
