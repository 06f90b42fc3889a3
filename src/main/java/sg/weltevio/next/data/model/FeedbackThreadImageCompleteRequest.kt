/*
 * Request body whose fields serialize under snake_case keys: ticket, chat and image identifiers,
 * the list of uploaded kinds, a client message id and the client context object.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackThreadImageCompleteRequest(
    @SerializedName("ticket_oid") val ticketOid: String,
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("image_oid") val imageOid: String,
    @SerializedName("uploaded_kinds") val uploadedKinds: List<String>,
    @SerializedName("client_msg_id") val clientMsgId: String,
    @SerializedName("client_context") val clientContext: FeedbackClientContextDto
)
