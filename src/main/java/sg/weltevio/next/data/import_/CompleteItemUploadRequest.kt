/*
 * Request body that pairs one item oid with its list of upload ids.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class CompleteItemUploadRequest(
    @SerializedName("item_oid") val itemOid: String,
    @SerializedName("upload_ids") val uploadIds: List<String>
)
