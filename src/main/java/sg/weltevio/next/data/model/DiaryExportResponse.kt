/*
 * Gson-mapped page of export results: an error code and message, the diary entries, and a
 * next-page cursor with a has-more flag.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryExportResponse(
    val error: Int,
    val msg: String,
    val diaries: List<DiaryExportEntry>,
    @SerializedName("next_cursor") val nextCursor: String?,
    @SerializedName("has_more") val hasMore: Boolean,
    @SerializedName("export_version") val exportVersion: Int = 1,
    @SerializedName("start_at") val startAt: Long? = null,
    @SerializedName("end_at") val endAt: Long? = null
)
