/*
 * Gson-mapped reward result whose duration uses reward_minutes when present, otherwise
 * reward_hours converted to minutes.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FreeProRewardDto(
    @SerializedName("order_oid")
    val orderOid: String = "",

    @SerializedName("reward_hours")
    val rewardHours: Int = 0,

    @SerializedName("reward_minutes")
    val rewardMinutes: Int? = null,

    @SerializedName("member_expiry")
    val memberExpiry: Long = 0L
) {
    /**
     * Example: rewardMinutes null and rewardHours 2 give 120, while rewardMinutes 0 is kept as 0.
     */
    val duration: FreeProDuration
        get() = FreeProDuration(rewardMinutes ?: (rewardHours * 60))
}
