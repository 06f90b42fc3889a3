/*
 * Cursor-paged diary export query: page size defaults to 100, and start and end bounds are
 * optional snake_case JSON fields.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryExportRequest(
    val cursor: String? = null,
    val limit: Int = 100,
    @SerializedName("start_at")
    val startAt: Long? = null,
    @SerializedName("end_at")
    val endAt: Long? = null
)
