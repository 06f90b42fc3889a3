package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

/**
 * The backend ad-placements config. The wire shape nests config per placement
 * (`splash`, `interstitial_exit_pull`, `interstitial_exit_chat`, `interstitial_exit_echo`,
 * `pull_reward_video`); a missing placement reads back with safe defaults.
 */
data class AdPlacementsConfig(
    @SerializedName("splash") private val rawSplash: SplashAdConfig? = null,
    @SerializedName("interstitial_exit_pull") private val rawInterstitialExitPull: InterstitialAdConfig? = null,
    @SerializedName("interstitial_exit_chat") private val rawInterstitialExitChat: ChatExitInterstitialAdConfig? = null,
    @SerializedName("interstitial_exit_echo") private val rawInterstitialExitEcho: EchoExitInterstitialAdConfig? = null,
    @SerializedName("pull_reward_video") private val rawPullRewardVideo: RewardVideoAdConfig? = null,
) {
    // Callers always get a non-null placement, even when the backend omitted a sub-object.
    val splash: SplashAdConfig get() = rawSplash ?: SplashAdConfig()
    /**
     * While a raw field is null, these getters build a new default object on every read, so two
     * reads need not return the same instance. A sanitized() copy stores one object per placement,
     * so later reads of it return that stored object.
     */
    val interstitialExitPull: InterstitialAdConfig get() = rawInterstitialExitPull ?: InterstitialAdConfig()
    val interstitialExitChat: ChatExitInterstitialAdConfig get() = rawInterstitialExitChat ?: ChatExitInterstitialAdConfig()
    val interstitialExitEcho: EchoExitInterstitialAdConfig get() = rawInterstitialExitEcho ?: EchoExitInterstitialAdConfig()
    val pullRewardVideo: RewardVideoAdConfig get() = rawPullRewardVideo ?: RewardVideoAdConfig()

    /**
     * A copy whose placements are all non-null, with defaults filled in for missing ones.
     */
    fun sanitized(): AdPlacementsConfig = AdPlacementsConfig(
        rawSplash = splash,
        rawInterstitialExitPull = interstitialExitPull,
        rawInterstitialExitChat = interstitialExitChat,
        rawInterstitialExitEcho = interstitialExitEcho,
        rawPullRewardVideo = pullRewardVideo,
    )
}
