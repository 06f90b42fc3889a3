/*
 * Request body that sends one resolution value for an event, with an optional comment and the
 * client context.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackResolutionRequest(
    @SerializedName("event_oid") val eventOid: String, val value: String,
    val comment: String? = null, @SerializedName("client_context") val clientContext: FeedbackClientContextDto
)
