/*
 * Decides when a full-screen interstitial may follow a chat exit, using an exit counter and a
 * last-shown time kept in AdGateStateStore and limits from the chat-exit entry of AdConfigStore.
 * Callers bump the counter with recordExit, use shouldPreload to load early and canShow before
 * display, roll passesProbability, then call markShown so counting and the cooldown restart.
 */
package sg.weltevio.next.ads

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.PrivacyConsentStore

object ChatExitInterstitialAdGate {
    fun recordExit() {
        AdGateStateStore.chatInterstitialExitCount += 1
    }

    fun canShow(isPro: Boolean): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (!PangleAdManager.isSdkReady()) return false
        if (!SplashAdGate.isFinished.value) return false

        val config = AdConfigStore.current.interstitialExitChat
        if (!config.enabled) return false
        if (AdGateStateStore.chatInterstitialExitCount < config.exitCount) return false
        return isChatCooldownSatisfied(offsetSeconds = 0)
    }

    fun shouldPreload(isPro: Boolean): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (!PangleAdManager.isSdkReady()) return false
        if (!SplashAdGate.isFinished.value) return false

        val config = AdConfigStore.current.interstitialExitChat
        if (!config.enabled) return false
        // The +1 opens this check one exit early: with exitCount 3 and a count of 2, preloading
        // starts while canShow still waits.
        if (AdGateStateStore.chatInterstitialExitCount + 1 < config.exitCount) return false
        return isChatCooldownSatisfied(offsetSeconds = 0)
    }

    fun passesProbability(): Boolean {
        val probability = AdConfigStore.current.interstitialExitChat.probability
        // A probability of 1 or more skips the draw, while 0.25 passes about one roll in four.
        return probability >= 1f || Math.random() <= probability
    }

    fun markShown() {
        AdGateStateStore.chatInterstitialLastShownAt = System.currentTimeMillis()
        AdGateStateStore.chatInterstitialExitCount = 0
    }

    private fun isChatCooldownSatisfied(offsetSeconds: Int): Boolean {
        val config = AdConfigStore.current.interstitialExitChat
        val cooldownSeconds = config.cooldownSeconds ?: return true
        val lastShownAt = AdGateStateStore.chatInterstitialLastShownAt
        if (lastShownAt <= 0L) return true

        val elapsedMillis = System.currentTimeMillis() - lastShownAt
        // With cooldownSeconds 60 and the last ad 45 s ago, 45000 < 60000 keeps the gate shut.
        return elapsedMillis >= (cooldownSeconds + offsetSeconds) * 1000L
    }
}
