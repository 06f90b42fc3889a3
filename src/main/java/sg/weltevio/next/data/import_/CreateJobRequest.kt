/*
 * Request body that opens a job from a manifest hash, the item metadata, and counts of skipped
 * videos, diaries and images.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

/**
 * itemsComplete defaults to true here, unlike AppendItemsRequest; Gson leaves out the null counts
 * unless serializeNulls is enabled.
 */
data class CreateJobRequest(
    @SerializedName("manifest_hash") val manifestHash: String,
    @SerializedName("items") val items: List<ItemMeta>,
    @SerializedName("total_videos_skipped") val totalVideosSkipped: Int,
    @SerializedName("total_diaries") val totalDiaries: Int? = null,
    @SerializedName("total_images") val totalImages: Int? = null,
    @SerializedName("items_complete") val itemsComplete: Boolean = true
)
