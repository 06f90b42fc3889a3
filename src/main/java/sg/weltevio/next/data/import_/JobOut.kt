/*
 * Carries one import job's full state from JSON: id, state, manifest hash, diary and image totals
 * beside done counts, nullable timestamps and an optional list of ItemOut records.
 * registrationComplete defaults to null, so it stays unset when the key is missing.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class JobOut(
    @SerializedName("oid") val oid: String,
    @SerializedName("state") val state: KehuaJobState,
    @SerializedName("manifest_hash") val manifestHash: String,
    @SerializedName("total_diaries") val totalDiaries: Int,
    @SerializedName("total_images") val totalImages: Int,
    @SerializedName("total_videos_skipped") val totalVideosSkipped: Int,
    @SerializedName("done_diaries") val doneDiaries: Int,
    @SerializedName("done_images") val doneImages: Int,
    @SerializedName("created_at") val createdAt: Double?,
    @SerializedName("finished_at") val finishedAt: Double?,
    @SerializedName("items") val items: List<ItemOut>?,
    @SerializedName("registration_complete") val registrationComplete: Boolean? = null,
)
