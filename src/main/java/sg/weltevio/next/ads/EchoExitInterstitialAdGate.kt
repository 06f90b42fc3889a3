/*
 * Applies the chat-exit gating to exits from the echo screen, with its own counter and last-shown
 * time in AdGateStateStore and its own interstitialExitEcho config, so chat and echo exits never
 * count toward each other. recordExit feeds canShow and shouldPreload, and markShown restarts both
 * the count and the cooldown.
 */
package sg.weltevio.next.ads

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.PrivacyConsentStore

object EchoExitInterstitialAdGate {
    fun recordExit() {
        AdGateStateStore.echoInterstitialExitCount += 1
    }

    fun canShow(isPro: Boolean): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (!PangleAdManager.isSdkReady()) return false
        if (!SplashAdGate.isFinished.value) return false

        val config = AdConfigStore.current.interstitialExitEcho
        if (!config.enabled) return false
        if (AdGateStateStore.echoInterstitialExitCount < config.exitCount) return false
        return isEchoCooldownSatisfied(offsetSeconds = 0)
    }

    fun shouldPreload(isPro: Boolean): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (!PangleAdManager.isSdkReady()) return false
        if (!SplashAdGate.isFinished.value) return false

        val config = AdConfigStore.current.interstitialExitEcho
        if (!config.enabled) return false
        // The +1 lets loading begin before the exit that will reach exitCount has happened.
        if (AdGateStateStore.echoInterstitialExitCount + 1 < config.exitCount) return false
        return isEchoCooldownSatisfied(offsetSeconds = 0)
    }

    fun passesProbability(): Boolean {
        val probability = AdConfigStore.current.interstitialExitEcho.probability
        return probability >= 1f || Math.random() <= probability
    }

    fun markShown() {
        AdGateStateStore.echoInterstitialLastShownAt = System.currentTimeMillis()
        AdGateStateStore.echoInterstitialExitCount = 0
    }

    private fun isEchoCooldownSatisfied(offsetSeconds: Int): Boolean {
        val config = AdConfigStore.current.interstitialExitEcho
        // With no cooldown configured, only the exit count and the earlier checks decide.
        val cooldownSeconds = config.cooldownSeconds ?: return true
        val lastShownAt = AdGateStateStore.echoInterstitialLastShownAt
        // A value of zero or less means no echo ad has been recorded as shown.
        if (lastShownAt <= 0L) return true

        val elapsedMillis = System.currentTimeMillis() - lastShownAt
        return elapsedMillis >= (cooldownSeconds + offsetSeconds) * 1000L
    }
}
