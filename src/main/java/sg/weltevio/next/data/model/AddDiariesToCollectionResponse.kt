/*
 * Gson-mapped reply carrying an error code, a message, an optional collection and snake_case added
 * and skipped counts.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class AddDiariesToCollectionResponse(
    val error: Int,
    val msg: String,
    val collection: DiaryCollectionDto? = null,
    @SerializedName("added_count") val addedCount: Int = 0,
    @SerializedName("skipped_count") val skippedCount: Int = 0
)
