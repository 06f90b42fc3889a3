/*
 * Gates the interstitial tied to pull gestures: each gesture adds to a stored counter, and canShow
 * opens once that count reaches pullCount, consent, SDK readiness and splash completion hold, and
 * any configured cooldown since the last show has passed. passesProbability adds a random roll,
 * and markShown stamps the show time and clears the count.
 */
package sg.weltevio.next.ads

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.PrivacyConsentStore

object InterstitialAdGate {
    fun recordPullGesture() {
        AdGateStateStore.interstitialPullCount += 1
    }

    fun canShow(isPro: Boolean): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (!PangleAdManager.isSdkReady()) return false
        if (!SplashAdGate.isFinished.value) return false

        val config = AdConfigStore.current.interstitialExitPull
        if (!config.enabled) return false
        // With pullCount 5, the fifth recorded pull is the first that can show an ad.
        if (AdGateStateStore.interstitialPullCount < config.pullCount) return false
        return isCooldownSatisfied(offsetSeconds = 0)
    }

    fun passesProbability(): Boolean {
        val probability = AdConfigStore.current.interstitialExitPull.probability
        return probability >= 1f || Math.random() <= probability
    }

    fun markShown() {
        AdGateStateStore.interstitialLastShownAt = System.currentTimeMillis()
        AdGateStateStore.interstitialPullCount = 0
    }

    private fun isCooldownSatisfied(offsetSeconds: Int): Boolean {
        val config = AdConfigStore.current.interstitialExitPull
        val cooldownSeconds = config.cooldownSeconds ?: return true
        val lastShownAt = AdGateStateStore.interstitialLastShownAt
        if (lastShownAt <= 0L) return true

        val elapsedMillis = System.currentTimeMillis() - lastShownAt
        return elapsedMillis >= (cooldownSeconds + offsetSeconds) * 1000L
    }
}
