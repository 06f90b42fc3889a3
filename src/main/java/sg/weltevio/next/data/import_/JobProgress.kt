/*
 * Holds a lighter progress view of a job: its id and state, with totals beside done counts for
 * diaries and images, and no items or timestamps.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class JobProgress(
    @SerializedName("oid") val oid: String,
    @SerializedName("state") val state: KehuaJobState,
    @SerializedName("total_diaries") val totalDiaries: Int,
    @SerializedName("total_images") val totalImages: Int,
    @SerializedName("done_diaries") val doneDiaries: Int,
    @SerializedName("done_images") val doneImages: Int,
)
