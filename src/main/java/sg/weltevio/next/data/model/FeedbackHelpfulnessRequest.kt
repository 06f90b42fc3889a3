/*
 * Pairs an event oid with a value, serialized as event_oid and value.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackHelpfulnessRequest(
    @SerializedName("event_oid") val eventOid: String,
    val value: String,
)
