/*
 * Converts diary visibility and sharing flags between the JSON form and the domain DiaryAudience.
 * Gson reads and writes them under the snake_case keys in the SerializedName annotations, and the
 * Kotlin properties use camelCase.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.DiaryAudience

data class DiaryAudienceDto(
    @SerializedName("allow_echo") val allowEcho: Boolean,
    @SerializedName("allow_pull") val allowPull: Boolean,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean
) {
    /**
     * Copies the same five booleans field by field, so a flag added to only one side would be lost
     * on the way through.
     */
    fun toDomain(): DiaryAudience = DiaryAudience(
        allowEcho = allowEcho,
        allowPull = allowPull,
        visibleOnProfile = visibleOnProfile,
        visibleToFriends = visibleToFriends,
        visibleToStrangers = visibleToStrangers
    )

    companion object {
        fun from(audience: DiaryAudience): DiaryAudienceDto = DiaryAudienceDto(
            allowEcho = audience.allowEcho,
            allowPull = audience.allowPull,
            visibleOnProfile = audience.visibleOnProfile,
            visibleToFriends = audience.visibleToFriends,
            visibleToStrangers = audience.visibleToStrangers
        )
    }
}
