/*
 * Gson request body naming the cloud diary draft to delete under draft_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DeleteCloudDiaryDraftRequest(
    @SerializedName("draft_oid")
    val draftOid: String
)
