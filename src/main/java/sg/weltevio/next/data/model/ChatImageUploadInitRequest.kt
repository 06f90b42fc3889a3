/*
 * Opens a chat image upload: uploads maps string keys to per-variant requests, and requestOriginal
 * asks for the original as well.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatImageUploadInitRequest(
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("client_msg_id") val clientMsgId: String,
    val uploads: Map<String, ChatImageUploadVariantRequest>,
    @SerializedName("request_original") val requestOriginal: Boolean
)
