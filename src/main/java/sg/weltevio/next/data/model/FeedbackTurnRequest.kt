/*
 * Gson request body for a feedback turn, serialized under the snake_case keys chat_oid,
 * message_oid and client_context.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackTurnRequest(
    @SerializedName("chat_oid")
    val chatOid: String,

    @SerializedName("message_oid")
    val messageOid: String,

    @SerializedName("client_context")
    val clientContext: FeedbackClientContextDto
)
