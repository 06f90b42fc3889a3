/*
 * Gson-mapped upload reply carrying an error code and message, plus optional item and job
 * progress.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class UploadItemData(
    @SerializedName("error") val error: Int,
    @SerializedName("msg") val msg: String,
    @SerializedName("item") val item: ItemOut?,
    @SerializedName("job_progress") val jobProgress: JobProgress?,
)
