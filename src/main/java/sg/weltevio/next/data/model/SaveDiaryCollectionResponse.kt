package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped reply to a collection save, carrying an optional collection plus count, limit, isPro
 * and canCreate values.
 */
data class SaveDiaryCollectionResponse(
    val error: Int,
    val msg: String,
    val collection: DiaryCollectionDto? = null,
    val count: Int = 0,
    val limit: Int? = null,
    @SerializedName("is_pro") val isPro: Boolean = false,
    @SerializedName("can_create") val canCreate: Boolean = false
)
