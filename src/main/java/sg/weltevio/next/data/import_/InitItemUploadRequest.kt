/*
 * Request body that starts the image upload for one item.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

/**
 * images has no annotation, so Gson keys it by its field name under its default naming policy.
 */
data class InitItemUploadRequest(
    @SerializedName("item_oid") val itemOid: String,
    @SerializedName("force_retry") val forceRetry: Boolean = false,
    val images: List<KehuaImageUploadMeta>
)
