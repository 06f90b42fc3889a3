package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

// Change diary state request
data class ChangeDiaryStateRequestV2(
    @SerializedName("diary_oid")
    val diaryOid: String,

    @SerializedName("allow_echo")
    val allowEcho: Boolean = true,

    @SerializedName("allow_pull")
    val allowPull: Boolean = true,

    @SerializedName("visible_on_profile")
    val visibleOnProfile: Boolean = true,

    @SerializedName("visible_to_friends")
    val visibleToFriends: Boolean = true,

    @SerializedName("visible_to_strangers")
    val visibleToStrangers: Boolean = true,

    @SerializedName("gender_filter")
    val genderFilter: String? = null,
)
