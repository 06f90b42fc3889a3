/*
 * Gson request body naming the chat to delete under the chat_oid key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DeleteChatRequest(
    @SerializedName("chat_oid") val chatOid: String
)
