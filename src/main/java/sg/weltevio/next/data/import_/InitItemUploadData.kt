/*
 * Upload-start response that carries a status code, a message, the item, the job progress and the
 * upload targets.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

/**
 * item and jobProgress may be null; uploads falls back to an empty list only when the object is
 * built through the Kotlin constructor.
 */
data class InitItemUploadData(
    @SerializedName("error") val error: Int,
    @SerializedName("msg") val msg: String,
    @SerializedName("item") val item: ItemOut?,
    @SerializedName("job_progress") val jobProgress: JobProgress?,
    @SerializedName("uploads") val uploads: List<KehuaImageUploadTarget> = emptyList()
)
