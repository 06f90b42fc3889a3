/*
 * Request body that confirms a feedback draft by its oid and preview revision, with the client
 * context attached.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackConfirmRequest(
    @SerializedName("draft_oid") val draftOid: String,
    @SerializedName("preview_revision") val previewRevision: String,
    @SerializedName("client_context") val clientContext: FeedbackClientContextDto,
)
