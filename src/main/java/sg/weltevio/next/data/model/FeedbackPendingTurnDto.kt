/*
 * Names a pending turn by message oid and type, read from message_oid and message_type.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackPendingTurnDto(
    @SerializedName("message_oid") val messageOid: String,
    @SerializedName("message_type") val messageType: String,
)
