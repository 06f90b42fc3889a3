/*
 * Gson-serialized body that identifies one message by its chat_oid and message_oid together.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RevokeMessageRequest(
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("message_oid") val messageOid: String
)
