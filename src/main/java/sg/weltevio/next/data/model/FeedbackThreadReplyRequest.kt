/*
 * Request body for replying in a feedback thread; Gson writes three of its fields under snake_case
 * JSON keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackThreadReplyRequest(
    @SerializedName("ticket_oid") val ticketOid: String,
    val text: String,
    @SerializedName("client_msg_id") val clientMsgId: String,
    @SerializedName("client_context") val clientContext: FeedbackClientContextDto,
)
