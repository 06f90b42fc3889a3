/*
 * Trash summary reply, with snake_case JSON keys mapped to fields through Gson.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The default retention of 259_200 seconds is three days.
 */
data class DiaryTrashSummaryResponse(
    val error: Int,
    val msg: String,
    @SerializedName("pending_count")
    val pendingCount: Int = 0,
    val limit: Int = 100,
    @SerializedName("retention_seconds")
    val retentionSeconds: Int = 259_200
)
