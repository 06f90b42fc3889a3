/*
 * Wraps a job reply: an integer error code, a message, the current job if any, and a finished job
 * flagged by hasCompleted.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class JobEnvelope(
    @SerializedName("error") val error: Int,
    @SerializedName("msg") val msg: String,
    @SerializedName("job") val job: JobOut?,
    @SerializedName("has_completed") val hasCompleted: Boolean = false,
    @SerializedName("completed_job") val completedJob: JobOut? = null,
)
