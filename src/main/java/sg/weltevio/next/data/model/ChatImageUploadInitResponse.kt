/*
 * Holds the server's reply to starting a chat image upload, with Gson mapping the snake_case JSON
 * keys onto these properties.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * error and msg carry the status, while uploads holds one ChatImageUploadTargetDto per place to
 * send data.
 */
data class ChatImageUploadInitResponse(
    val error: Int,
    val msg: String,
    @SerializedName("image_oid") val imageOid: String?,
    @SerializedName("client_msg_id") val clientMsgId: String?,
    @SerializedName("original_allowed") val originalAllowed: Boolean = false,
    @SerializedName("original_retained_until") val originalRetainedUntil: Long? = null,
    val uploads: List<ChatImageUploadTargetDto> = emptyList(),
    val quota: ChatImageQuotaDto? = null
)
