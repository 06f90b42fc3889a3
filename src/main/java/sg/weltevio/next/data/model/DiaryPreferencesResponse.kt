/*
 * Reply for diary preferences: an error code, a message, a nullable audience, and the is_pro flag
 * mapped to isPro.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryPreferencesResponse(
    val error: Int,
    val msg: String,
    val audience: DiaryAudienceDto?,
    @SerializedName("is_pro")
    val isPro: Boolean,
)
