/*
 * Gson-mapped reply to a draft save, holding an optional draft plus count, limit and canSync
 * values.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class SaveCloudDiaryDraftResponse(
    val error: Int,
    val msg: String,
    val draft: CloudDiaryDraftDto? = null,
    val count: Int = 0,
    val limit: Int = 20,
    @SerializedName("can_sync") val canSync: Boolean = false
)
