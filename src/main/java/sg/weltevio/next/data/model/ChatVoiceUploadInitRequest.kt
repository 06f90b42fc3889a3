/*
 * Gson body carrying a chat id, client message id, nested audio details and a duration in
 * milliseconds.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The audio field has no annotation, so Gson writes it under its property name.
 */
data class ChatVoiceUploadInitRequest(
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("client_msg_id")
    val clientMsgId: String,
    val audio: ChatVoiceAudioRequest,
    @SerializedName("duration_ms")
    val durationMs: Long
)
