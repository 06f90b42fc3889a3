/*
 * Holds the server's Gson-mapped fragment-collection status and derives progress, reward duration
 * and an ordered tier list from it. The tier getters build on tiers, which uses the top-level
 * requirement when the server sends no tiers. claimableTier and nextTier split that list around
 * fragmentCount, and allowsWatching combines the flags with a cooldown the caller supplies.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FreeProStatusDto(
    val enabled: Boolean = false,
    @SerializedName("required_fragments")
    val requiredFragments: Int = 0,
    @SerializedName("reward_hours")
    val rewardHours: Int = 0,
    @SerializedName("reward_minutes")
    val rewardMinutes: Int? = null,
    @SerializedName("cooldown_seconds")
    val cooldownSeconds: Long = 0L,
    @SerializedName("cooldown_min_seconds")
    val cooldownMinSeconds: Long? = null,
    @SerializedName("cooldown_max_seconds")
    val cooldownMaxSeconds: Long? = null,
    @SerializedName("fragment_count")
    val fragmentCount: Int = 0,
    @SerializedName("server_time")
    val serverTime: Long = 0L,
    @SerializedName("next_watch_at")
    val nextWatchAt: Long? = null,
    @SerializedName("can_watch")
    val canWatch: Boolean = false,
    @SerializedName("can_redeem")
    val canRedeem: Boolean = false,
    @SerializedName("disabled_reason")
    val disabledReason: String? = null,
    @SerializedName("member_expiry")
    val memberExpiry: Long? = null,
    @SerializedName("tiers")
    val serverTiers: List<FreeProTierDto>? = null
) {
    /**
     * Zero required fragments yields 0 instead of dividing by zero, and 7 of 5 is clamped to 1.
     */
    val progress: Float
        get() = if (requiredFragments > 0) (fragmentCount.toFloat() / requiredFragments).coerceIn(0f, 1f) else 0f

    val reward: FreeProDuration
        get() = FreeProDuration(rewardMinutes ?: (rewardHours * 60))

    // Falls back to a single tier built from the top-level fields when the server sends none
    val tiers: List<FreeProTierDto>
        get() = (serverTiers
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(FreeProTierDto(requiredFragments, rewardHours, rewardMinutes)))
            .filter { it.fragments > 0 && it.reward.minutes > 0 }
            .sortedBy { it.fragments }

    /**
     * This is the highest tier already reached: with tiers at 3 and 6, 4 fragments give the 3 tier
     * and 2 fragments give null.
     */
    val claimableTier: FreeProTierDto?
        get() = tiers.lastOrNull { fragmentCount >= it.fragments }

    /**
     * This is the lowest tier not yet reached, and it is null once every tier is met.
     */
    val nextTier: FreeProTierDto?
        get() = tiers.firstOrNull { fragmentCount < it.fragments }

    /**
     * Divides memberExpiry by 1000 with truncation, and null stays null.
     */
    val membershipExpirySeconds: Long?
        get() = memberExpiry?.div(1000)

    /**
     * Checks only the top-level requiredFragments, not tiers. The cooldown must be exactly zero,
     * and either canWatch or a scheduled nextWatchAt is enough.
     */
    fun allowsWatching(cooldownRemainingSeconds: Long): Boolean {
        return enabled &&
            requiredFragments > 0 &&
            reward.minutes > 0 &&
            fragmentCount < requiredFragments &&
            cooldownRemainingSeconds == 0L &&
            (canWatch || nextWatchAt != null)
    }
}
