/*
 * Gson-parsed reply: error code and message, plus a voice object id and upload target that may be
 * null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatVoiceUploadInitResponse(
    val error: Int,
    val msg: String,
    @SerializedName("voice_oid")
    val voiceOid: String?,
    val upload: ChatVoiceUploadTargetDto?
)
