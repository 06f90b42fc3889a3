/*
 * Gson maps the response of a diary-collection list request: an error code and message, nullable
 * collection DTOs, the count, an optional limit, and flags for pro status, creation and custom
 * covers.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryCollectionListResponse(
    val error: Int,
    val msg: String,
    val collections: List<DiaryCollectionDto>? = null,
    val count: Int = 0,
    val limit: Int? = null,
    @SerializedName("is_pro") val isPro: Boolean = false,
    @SerializedName("can_create") val canCreate: Boolean = false,
    @SerializedName("can_use_custom_cover") val canUseCustomCover: Boolean = false,
)
