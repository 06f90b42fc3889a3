package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.FreeProDuration
import sg.weltevio.next.data.model.FreeProStatusDto

/**
 * One claim's celebration. token grows on every claim, so two claims of the same reward still give
 * unequal values.
 */
data class FreeProCelebration(
    val token: Int,
    val reward: FreeProDuration,
)

/**
 * State of the free Pro page. isBusy is set while a reward video runs, isClaiming while a redeem
 * runs; only one of them runs at a time.
 */
data class FreeProUiState(
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val isClaiming: Boolean = false,
    val hasPendingClaim: Boolean = false,
    val status: FreeProStatusDto? = null,
    val cooldownRemainingSeconds: Long = 0L,
    val disabledReason: String? = null,
    val errorMessage: String? = null,
    val message: String? = null,
    val celebration: FreeProCelebration? = null,
) {
    /**
     * The main button claims instead of playing a video when a claim is pending, or when every
     * tier is reached so no more fragments can be collected.
     */
    val primaryClaims: Boolean
        get() = hasPendingClaim || (status?.claimableTier != null && status.nextTier == null)

    val canWatchVideo: Boolean
        get() = !isLoading && !isBusy && !isClaiming && disabledReason == null &&
            status?.allowsWatching(cooldownRemainingSeconds) == true

    val canClaimReward: Boolean
        get() = !isBusy && !isClaiming &&
            (hasPendingClaim || (status?.canRedeem == true && status.claimableTier != null))
}
