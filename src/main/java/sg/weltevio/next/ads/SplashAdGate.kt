/*
 * Decides whether a splash ad may be shown and exposes its lifecycle as observable state.
 * requestShow runs gates in order: pro user, consent, an ad already showing, a 2-second debounce
 * since the last dismissal, cold start or return from background, config enabled, cooldown and
 * probability. When every gate passes, it bumps sessionId, sets isShowing true and isFinished
 * false. The display side must then call markFinished, which records the time, resets the
 * opportunity count and restores both flags. awaitFinished suspends on that for up to 12 seconds,
 * and markAppBackgrounded arms the one-shot flag that lets a warm request through.
 */
package sg.weltevio.next.ads

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.PrivacyConsentStore

object SplashAdGate {

    private val _isShowing = MutableStateFlow(false)
    val isShowing: StateFlow<Boolean> = _isShowing.asStateFlow()

    /**
     * Starts true, so awaitFinished returns at once when no ad has been requested.
     */
    private val _isFinished = MutableStateFlow(true)
    val isFinished: StateFlow<Boolean> = _isFinished.asStateFlow()

    /**
     * Incremented once per granted request, so observers can tell a new show from the previous
     * one.
     */
    private val _sessionId = MutableStateFlow(0)
    val sessionId: StateFlow<Int> = _sessionId.asStateFlow()

    private const val AWAIT_TIMEOUT_MS = 12_000L
    private const val DEBOUNCE_MS = 2_000L
    /**
     * Set only by markFinished. At 0 the debounce check passes, because the current time minus 0
     * is far above 2000.
     */
    private var lastDismissedAtMs: Long = 0L
    @Volatile
    private var pendingAfterBackground: Boolean = false

    fun markAppBackgrounded() {
        pendingAfterBackground = true
    }

    fun requestShow(isPro: Boolean, isColdStart: Boolean = false): Boolean {
        if (isPro) return false
        if (!PrivacyConsentStore.hasAccepted.value) return false
        if (_isShowing.value) return false
        // Example: dismissed at t=10_000 and requested at t=11_500 gives 1_500 < 2_000, so the
        // request is rejected.
        if (System.currentTimeMillis() - lastDismissedAtMs < DEBOUNCE_MS) return false
        if (!isColdStart && !pendingAfterBackground) return false
        // The flag is consumed before the config gates, so a request later refused by cooldown or
        // probability still uses up the return from background.
        pendingAfterBackground = false

        // Counted only after the user-level gates pass, so this count includes the current
        // opportunity when passesCooldown compares it with cooldownCount.
        AdGateStateStore.splashOpportunityCount += 1

        val splash = AdConfigStore.current.splash
        if (!splash.enabled) {
            AdTracker.recordGateSkip("splash", "disabled")
            return false
        }
        if (!passesCooldown(splash.cooldownSeconds, splash.cooldownCount)) {
            AdTracker.recordGateSkip("splash", "cooldown")
            return false
        }
        // A probability of 1 or more never skips. With 0.3, a Math.random draw in [0,1) above 0.3
        // skips, which happens about 70% of the time.
        if (splash.probability < 1f && Math.random() > splash.probability) {
            AdTracker.recordGateSkip("splash", "probability")
            return false
        }

        _sessionId.value += 1
        _isShowing.value = true
        _isFinished.value = false
        return true
    }

    private fun passesCooldown(cooldownSeconds: Int?, cooldownCount: Int?): Boolean {
        val lastShown = AdGateStateStore.splashLastShownAt
        // With no recorded show (0 or less), both cooldown rules are bypassed.
        if (lastShown <= 0L) return true
        if (cooldownSeconds != null) {
            val elapsed = System.currentTimeMillis() - lastShown
            // Example: with cooldownSeconds 60 and the last show 45_000 ms ago, 45_000 < 60_000,
            // so the request is blocked.
            if (elapsed < cooldownSeconds * 1000L) return false
        }
        // When both limits are set, both must be met.
        if (cooldownCount != null && AdGateStateStore.splashOpportunityCount < cooldownCount) {
            return false
        }
        return true
    }

    suspend fun awaitFinished() {
        // On timeout the result is dropped silently, so the caller continues after 12 s even if
        // markFinished never ran and isFinished is still false.
        withTimeoutOrNull(AWAIT_TIMEOUT_MS) {
            isFinished.first { it }
        }
    }

    fun markFinished() {
        lastDismissedAtMs = System.currentTimeMillis()
        // One timestamp feeds both the debounce in requestShow and the time cooldown in
        // passesCooldown.
        AdGateStateStore.splashLastShownAt = lastDismissedAtMs
        AdGateStateStore.splashOpportunityCount = 0
        _isShowing.value = false
        _isFinished.value = true
    }
}
