/*
 * Partial user-profile update body where every field is nullable and defaults to null, so a caller
 * sets only the fields that change. Gson skips null fields by default when serializing, so unset
 * fields are left out of the JSON. Annotated fields are sent under their snake_case keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class UpdateUserRequest(
    val name: String? = null,
    val description: String? = null,
    @SerializedName("home_mode") val homeMode: String? = null,
    @SerializedName("enable_pull") val enablePull: String? = null,
    @SerializedName("friend_visible_diary_count") val friendVisibleDiaryCount: Int? = null,
    @SerializedName("stranger_visible_diary_count") val strangerVisibleDiaryCount: Int? = null,
    @SerializedName("theme_color_id") val themeColorId: String? = null,
    @SerializedName("theme_classic") val themeClassic: Boolean? = null,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null,
    @SerializedName("name_color_id") val nameColorId: String? = null,
    val gender: String? = null,
    @SerializedName("gender_visible") val genderVisible: Boolean? = null
)
