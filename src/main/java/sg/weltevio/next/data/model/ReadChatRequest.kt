/*
 * Request body that marks a chat as read through a given message; Gson maps the fields to
 * snake_case keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ReadChatRequest(
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("last_read_message_oid")
    val lastReadMessageOid: String
)
