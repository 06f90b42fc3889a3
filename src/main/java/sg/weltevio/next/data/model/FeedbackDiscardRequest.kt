/*
 * Gson request body naming the draft to discard by draft_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackDiscardRequest(
    @SerializedName("draft_oid") val draftOid: String,
)
