/*
 * One helpfulness rating for an event, with an optional recorded_at number.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackHelpfulnessDto(
    @SerializedName("event_oid") val eventOid: String,
    val value: String,
    @SerializedName("recorded_at") val recordedAt: Long? = null,
)
