/*
 * Routes resource-unlock ads to the rewarded-video controller or the interstitial controller,
 * based on the videoType in the unlock config for a resourceType. preload and tryShow apply the
 * same availability check and the same routing, so a preloaded ad comes from the same controller
 * that later shows it.
 */
package sg.weltevio.next.ads

import android.content.Context

import androidx.activity.ComponentActivity

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.domain.model.ResolvedResourceUnlockConfig
import sg.weltevio.next.domain.model.ResourceUnlockVideoType

object ResourceUnlockAdDispatcher {

    fun preload(context: Context, resourceType: String) {
        val unlockConfig = AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType)
        // When video is not available for this resource type, nothing is preloaded.
        if (!unlockConfig.isVideoAvailable) return
        when (adTypeFor(unlockConfig)) {
            ResourceUnlockVideoType.REWARDED ->
                PangleRewardVideoAdController.preload(context, resourceType)
            ResourceUnlockVideoType.INTERSTITIAL ->
                PangleResourceUnlockInterstitialAdController.preload(context, resourceType)
        }
    }

    fun tryShow(
        activity: ComponentActivity,
        resourceType: String,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
    ) {
        val unlockConfig = AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType)
        // When video is unavailable, tryShow reports the no-reward outcome at once. The caller
        // still receives exactly one callback without any ad being shown.
        if (!unlockConfig.isVideoAvailable) {
            onClosedWithoutReward()
            return
        }
        // The when covers both ResourceUnlockVideoType values. Each controller receives the same
        // resourceType and both callbacks unchanged.
        when (adTypeFor(unlockConfig)) {
            ResourceUnlockVideoType.REWARDED ->
                PangleRewardVideoAdController.tryShow(activity, resourceType, onRewarded, onClosedWithoutReward)
            ResourceUnlockVideoType.INTERSTITIAL ->
                PangleResourceUnlockInterstitialAdController.tryShow(activity, resourceType, onRewarded, onClosedWithoutReward)
        }
    }

    /**
     * The ad type is taken straight from the resolved config; nothing else can change the choice.
     */
    fun adTypeFor(config: ResolvedResourceUnlockConfig): ResourceUnlockVideoType =
        config.videoType
}
