/*
 * Request body that adds item metadata to an existing job; itemsComplete defaults to false.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class AppendItemsRequest(
    @SerializedName("job_oid") val jobOid: String,
    @SerializedName("items") val items: List<ItemMeta>,
    @SerializedName("items_complete") val itemsComplete: Boolean = false
)
