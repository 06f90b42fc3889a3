/*
 * Decodes a trash listing of error, message and diaries. By default limit is 100 and retention is
 * 72 hours, which is 259200 seconds.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryTrashListResponse(
    val error: Int,
    val msg: String,
    val diaries: List<DiaryTrashItemDto> = listOf(),
    val count: Int = 0,
    val limit: Int = 100,
    @SerializedName("retention_seconds") val retentionSeconds: Int = 72 * 60 * 60
)
