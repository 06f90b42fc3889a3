/*
 * Reports a finished chat image upload: the chat, the client message id, the image oid and the
 * variant kinds that were uploaded.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatImageUploadCompleteRequest(
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("client_msg_id") val clientMsgId: String,
    @SerializedName("image_oid") val imageOid: String,
    @SerializedName("uploaded_kinds") val uploadedKinds: List<String>
)
