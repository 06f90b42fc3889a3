/*
 * One reward tier holds a fragment threshold and a duration in minutes, taken from hours times 60
 * when minutes are absent.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FreeProTierDto(
    val fragments: Int = 0,
    @SerializedName("reward_hours")
    val rewardHours: Int = 0,
    @SerializedName("reward_minutes")
    val rewardMinutes: Int? = null
) {
    val reward: FreeProDuration
        get() = FreeProDuration(rewardMinutes ?: (rewardHours * 60))
}
