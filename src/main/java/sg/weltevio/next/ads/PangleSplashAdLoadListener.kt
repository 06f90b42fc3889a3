/*
 * Handles the ad SDK's splash load and render callbacks. It reports each stage to
 * PangleSplashAdTracker and drives the Compose splash screen through shared MutableState flags. A
 * successful load only records timing. A successful render attaches a per-ad listener and shows
 * the ad in container. Every failure, whether at load, render or show, sets showFallbackImage and
 * ends through finishWithMinimumHold. The finished and adResolved flags keep a late render from
 * being shown, and finished makes a close after the splash has ended do nothing.
 */
package sg.weltevio.next.ads

import android.util.Log
import android.widget.FrameLayout

import androidx.compose.runtime.MutableState

import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative

import kotlinx.coroutines.CoroutineScope

private const val TAG = "PangleSplashAd"

internal class PangleSplashAdLoadListener(
    private val loadStartedAtMs: Long,
    private val requestId: String,
    private val codeId: String,
    private val adResolved: MutableState<Boolean>,
    private val showFallbackImage: MutableState<Boolean>,
    private val brandShownAtMs: Long,
    private val scope: CoroutineScope,
    private val finished: MutableState<Boolean>,
    private val onFinished: () -> Unit,
    private val showSkipButton: MutableState<Boolean>,
    private val adContainer: MutableState<FrameLayout?>,
    private val splashAd: MutableState<CSJSplashAd?>,
    private val container: FrameLayout,
) : TTAdNative.CSJSplashAdListener {
    /**
     * A successful load shows nothing yet; display waits for onSplashRenderSuccess. For example, a
     * load that started at 1000 ms and succeeds at 1450 ms reports load_ms as 450.
     */
    override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
        Log.d(TAG, "onSplashLoadSuccess")
        PangleSplashAdTracker.trackSplash(
            requestId = requestId,
            codeId = codeId,
            event = "loaded",
            extra = mapOf("load_ms" to System.currentTimeMillis() - loadStartedAtMs),
        )
    }

    override fun onSplashLoadFail(error: CSJAdError?) {
        Log.w(TAG, "onSplashLoadFail: code=${error?.code} msg=${error?.msg}")
        PangleSplashAdTracker.trackSplash(
            requestId = requestId,
            codeId = codeId,
            event = "failed",
            extra = mapOf("stage" to "load"),
            errorCode = error?.code?.toString(),
            errorMsg = error?.msg,
        )
        // A failed load never reaches rendering, so this is the only place that ends the splash
        // for this stage.
        showFallbackAndFinish()
    }

    override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
        // A rendered ad is not shown if the splash has already finished, an ad was already
        // resolved, or the SDK passed null. Each of these cases goes to the fallback-and-finish
        // path instead.
        if (finished.value || adResolved.value || ad == null) {
            showFallbackAndFinish()
            return
        }
        Log.d(TAG, "onSplashRenderSuccess")
        // The ad is stored in the shared splashAd state before showing. SplashAdDisposableEffect
        // clears that same state on dispose.
        setSplashAd(ad)
        // The per-ad listener is registered before showSplashView is called. It reports show,
        // click and close for this ad.
        ad.setSplashAdListener(
            object : CSJSplashAd.SplashAdListener {
                override fun onSplashAdShow(ad: CSJSplashAd?) {
                    PangleSplashAdTracker.trackSplash(
                        requestId = requestId,
                        codeId = codeId,
                        event = "shown",
                    )
                }

                override fun onSplashAdClick(ad: CSJSplashAd?) {
                    PangleSplashAdTracker.trackSplash(
                        requestId = requestId,
                        codeId = codeId,
                        event = "clicked",
                    )
                }

                override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                    Log.d(TAG, "onSplashAdClose: closeType=$closeType")
                    // A close that arrives after the splash has finished is ignored. It is not
                    // reported as dismissed, and the finish step does not run again.
                    if (finished.value) return
                    PangleSplashAdTracker.trackSplash(
                        requestId = requestId,
                        codeId = codeId,
                        event = "dismissed",
                        extra = mapOf("close_type" to closeType),
                    )
                    // Dismissal ends through the same minimum-hold path as a failure, but without
                    // turning on the fallback image.
                    finishWithMinimumHold()
                }
            },
        )
        // runCatching turns an exception from showSplashView into a result. The callback can then
        // report the show_view failure instead of letting the exception escape.
        val showResult = runCatching { ad.showSplashView(container) }
        if (showResult.isSuccess) {
            // adResolved is set only when showing succeeded. Any later render callback then hits
            // the guard at the top and falls back.
            setAdResolved()
        }
        showResult.exceptionOrNull()?.let { error ->
            Log.w(TAG, "showSplashView failed", error)
            PangleSplashAdTracker.trackSplash(
                requestId = requestId,
                codeId = codeId,
                event = "failed",
                extra = mapOf("stage" to "show_view"),
                errorMsg = error.message,
            )
            showFallbackAndFinish()
        }
    }

    override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
        Log.w(TAG, "onSplashRenderFail: code=${error?.code} msg=${error?.msg}")
        PangleSplashAdTracker.trackSplash(
            requestId = requestId,
            codeId = codeId,
            event = "failed",
            extra = mapOf("stage" to "render"),
            errorCode = error?.code?.toString(),
            errorMsg = error?.msg,
        )
        showFallbackAndFinish()
    }

    /**
     * The fallback image flag is set before the shared finish step runs, on every failure path.
     */
    private fun showFallbackAndFinish() {
        showFallbackImage.value = true
        finishWithMinimumHold()
    }

    /**
     * All shared splash state is handed to finishAdWithMinimumBrandHold, together with the time
     * the brand was first shown.
     */
    private fun finishWithMinimumHold() {
        finishAdWithMinimumBrandHold(
            brandShownAtMs = brandShownAtMs,
            scope = scope,
            finished = finished,
            onFinished = onFinished,
            showSkipButton = showSkipButton,
            adContainer = adContainer,
            splashAd = splashAd,
        )
    }

    private fun setAdResolved() {
        adResolved.value = true
    }

    private fun setSplashAd(ad: CSJSplashAd?) {
        splashAd.value = ad
    }
}
