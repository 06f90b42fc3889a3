/*
 * Reply that reports removal results: an optional collection plus removed and skipped counts,
 * which both default to zero.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RemoveDiariesFromCollectionResponse(
    val error: Int,
    val msg: String,
    val collection: DiaryCollectionDto? = null,
    @SerializedName("removed_count")
    val removedCount: Int = 0,
    @SerializedName("skipped_count")
    val skippedCount: Int = 0
)
