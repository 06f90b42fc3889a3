package sg.weltevio.next.ads

import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import com.bytedance.sdk.openadsdk.CSJSplashAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The brand layer stays at least this long, so a splash whose ad fails at once does not flash.
 */
private const val MIN_BRAND_HOLD_MS = 1_000L

/**
 * Ends the splash: only the first call counts. finished is set at once, so later SDK callbacks
 * fall back instead of showing an ad, and the skip button goes away; once the brand has been on
 * screen for [MIN_BRAND_HOLD_MS], the ad views are detached, the ad is dropped and onFinished runs.
 */
internal fun finishAdWithMinimumBrandHold(
    brandShownAtMs: Long,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    onFinished: () -> Unit,
    showSkipButton: MutableState<Boolean>,
    adContainer: MutableState<FrameLayout?>,
    splashAd: MutableState<CSJSplashAd?>,
) {
    if (finished.value) return
    finished.value = true
    showSkipButton.value = false
    scope.launch(Dispatchers.Main.immediate) {
        val remainingMs = MIN_BRAND_HOLD_MS - (System.currentTimeMillis() - brandShownAtMs)
        if (remainingMs > 0) delay(remainingMs)
        adContainer.value?.removeAllViews()
        splashAd.value = null
        onFinished()
    }
}
