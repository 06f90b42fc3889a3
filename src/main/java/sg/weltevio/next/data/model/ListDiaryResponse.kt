/*
 * Carries one page of diaries; the paging fields are nullable, so replies without them still
 * parse.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ListDiaryResponse(
    val error: Int,
    val msg: String,
    val diaries: List<DiaryDto>,
    @SerializedName("next_cursor")
    val nextCursor: String? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    val total: Int? = null
)
