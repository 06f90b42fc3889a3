/*
 * Server reply listing cloud diary drafts, with an error code, message, count, limit and can_sync
 * flag.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class CloudDiaryDraftListResponse(
    val error: Int,
    val msg: String,
    val drafts: List<CloudDiaryDraftDto> = emptyList(),
    val count: Int = 0,
    val limit: Int = 20,
    @SerializedName("can_sync") val canSync: Boolean = false
)
