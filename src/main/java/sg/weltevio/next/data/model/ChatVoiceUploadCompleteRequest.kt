/*
 * Gson body naming a chat, a client message id and a voice object id, under snake_case keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatVoiceUploadCompleteRequest(
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("client_msg_id")
    val clientMsgId: String,
    @SerializedName("voice_oid")
    val voiceOid: String
)
