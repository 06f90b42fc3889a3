/*
 * Loads, caches and shows one Pangle full-screen video ad after the user leaves the Echo detail
 * screen. Both preload and tryShow go through loadInternal, which waits for the SDK, requests the
 * ad, and on the cached callback either presents it to a waiting activity or stores it for the
 * next exit. The fields cachedAd, isCachedReady, isLoading, loadingAd and cacheHandled are shared
 * state guarded by lock, and isLoading stops loads from overlapping. Closing a shown ad starts a
 * new preload so the next exit can use a ready ad.
 */
package sg.weltevio.next.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.PrivacyConsentStore

/**
 * 穿山甲全屏视频插屏广告控制器
 *
 * 在 Echo 详情页退出后尝试展示。
 */
object PangleEchoExitInterstitialAdController {

    private const val TAG = "PangleEchoExitInterstitial"
    private const val SDK_READY_RETRY_DELAY_MS = 300L
    /**
     * With 300 ms between checks and a limit of 30 retries, the SDK has about 9 seconds (30 × 300
     * ms) to become ready before the load is dropped.
     */
    private const val SDK_READY_MAX_RETRY = 30
    private const val EXIT_SHOW_DELAY_MS = 300L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    @Volatile
    private var cachedAd: TTFullScreenVideoAd? = null

    @Volatile
    private var isCachedReady: Boolean = false

    @Volatile
    private var isLoading: Boolean = false

    /**
     * Holds the loaded ad between onFullScreenVideoAdLoad and the cached callbacks, so the
     * no-argument cached callback can find it.
     */
    @Volatile
    private var loadingAd: TTFullScreenVideoAd? = null

    /**
     * Makes sure only one of the two cached callbacks acts on a given load; it is reset at the
     * start of each load.
     */
    @Volatile
    private var cacheHandled: Boolean = false

    /** Echo 详情退出回调；延迟后在前台 Activity 上尝试展示 */
    fun onEchoDetailExited(isPro: Boolean) {
        // The exit is recorded at once, before the delay, so the gate counts it even if no ad is
        // shown.
        EchoExitInterstitialAdGate.recordExit()
        mainHandler.postDelayed({
            // If no activity is in the foreground once the delay ends, the attempt is dropped
            // without tracking.
            val activity = AppForegroundActivity.get() ?: return@postDelayed
            tryShow(activity, isPro)
        }, EXIT_SHOW_DELAY_MS)
    }

    /** 预取广告，降低退出时拉取延迟 */
    fun preload(context: Context, isPro: Boolean) {
        if (isPro || !PrivacyConsentStore.hasAccepted.value) return
        synchronized(lock) {
            // These checks are only an early exit, because loadInternal checks isLoading again
            // under the lock before it starts.
            if (cachedAd != null && isCachedReady) return
            if (isLoading) return
        }
        loadInternal(context.applicationContext, TTAdLoadType.PRELOAD, null, isPro)
    }

    fun tryShow(activity: ComponentActivity, isPro: Boolean) {
        if (!EchoExitInterstitialAdGate.canShow(isPro)) {
            // A gate skip is tracked only for non-Pro users who have accepted consent.
            if (!isPro && PrivacyConsentStore.hasAccepted.value) {
                AdTracker.recordGateSkip("interstitial_exit_echo", "gate")
            }
            return
        }
        if (!EchoExitInterstitialAdGate.passesProbability()) {
            AdTracker.recordGateSkip("interstitial_exit_echo", "probability")
            return
        }

        // The ad is taken and both flags are cleared in one locked step, so two calls at the same
        // time cannot present the same cached ad.
        val cached = synchronized(lock) {
            if (cachedAd != null && isCachedReady) {
                val ad = cachedAd
                cachedAd = null
                isCachedReady = false
                ad
            } else {
                null
            }
        }

        if (cached != null) {
            mainHandler.post { present(activity, cached, isPro) }
            return
        }

        synchronized(lock) {
            // A load already running ends this attempt, and that load shows its ad only if it was
            // started with an activity.
            if (isLoading) return
        }
        // Passing the activity lets onAdCached present the ad as soon as it is cached, as long as
        // the gate still allows it.
        loadInternal(activity.applicationContext, TTAdLoadType.LOAD, activity, isPro)
    }

    private fun loadInternal(
        appContext: Context,
        loadType: TTAdLoadType,
        showActivity: ComponentActivity?,
        isPro: Boolean,
        retryCount: Int = 0,
    ) {
        if (isPro || !PrivacyConsentStore.hasAccepted.value) return

        synchronized(lock) {
            if (isLoading) return
            isLoading = true
            // Clears the state left by the previous load, so its callbacks cannot affect this one.
            cacheHandled = false
            loadingAd = null
        }

        if (!PangleAdManager.isSdkReady()) {
            PangleAdManager.start(appContext)
            if (retryCount >= SDK_READY_MAX_RETRY) {
                Log.w(TAG, "load skipped, SDK not ready")
                finishLoad()
                return
            }
            // isLoading stays set during the wait, which blocks other loads. The retry clears it
            // just before calling loadInternal again, because otherwise that call would return
            // early.
            mainHandler.postDelayed(
                {
                    finishLoad()
                    loadInternal(appContext, loadType, showActivity, isPro, retryCount + 1)
                },
                SDK_READY_RETRY_DELAY_MS,
            )
            return
        }

        PangleAdManager.syncThemeStatus(appContext)

        val codeId = PangleAdManager.getEchoExitInterstitialCodeId()
        val requestId = AdTracker.newRequestId()
        val adNative = TTAdSdk.getAdManager().createAdNative(appContext)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdLoadType(loadType)
            .build()

        adNative.loadFullScreenVideoAd(
            adSlot,
            object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    Log.w(TAG, "load failed: code=$code msg=$message")
                    trackEvent(requestId, codeId, "failed", code.toString(), message)
                    loadingAd = null
                    finishLoad()
                }

                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                    if (ad == null) {
                        Log.w(TAG, "load returned null ad")
                        trackEvent(requestId, codeId, "failed", null, "null ad")
                        finishLoad()
                        return
                    }
                    // The interaction listener is bound here, before any cached callback can
                    // present the ad.
                    loadingAd = ad
                    bindInteractionListener(ad, appContext, requestId, codeId)
                }

                @Deprecated("Deprecated in SDK")
                override fun onFullScreenVideoCached() {
                    val ad = loadingAd ?: return
                    onAdCached(ad, appContext, showActivity, isPro, requestId, codeId)
                }

                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                    // Uses the ad the SDK passes in and falls back to loadingAd when that is null.
                    val readyAd = ad ?: loadingAd ?: return
                    onAdCached(readyAd, appContext, showActivity, isPro, requestId, codeId)
                }
            },
        )
    }

    private fun trackEvent(
        requestId: String,
        codeId: String,
        event: String,
        failureCode: String? = null,
        failureMessage: String? = null,
    ) {
        AdTracker.track(
            requestId,
            event,
            "interstitial_exit_echo",
            codeId,
            failureCode,
            failureMessage,
        )
    }

    private fun onAdCached(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        showActivity: ComponentActivity?,
        isPro: Boolean,
        requestId: String,
        codeId: String,
    ) {
        synchronized(lock) {
            if (cacheHandled) return
            cacheHandled = true
        }
        trackEvent(requestId, codeId, "loaded")
        loadingAd = null
        // The gate is checked again because its state can change while the ad loads. If the ad is
        // not shown now, it is kept for the next tryShow or preload.
        if (showActivity != null && EchoExitInterstitialAdGate.canShow(isPro)) {
            finishLoad()
            mainHandler.post { present(showActivity, ad, isPro) }
            return
        }
        synchronized(lock) {
            cachedAd = ad
            isCachedReady = true
            finishLoadLocked()
        }
        Log.d(TAG, "echo exit interstitial cached")
    }

    private fun bindInteractionListener(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        requestId: String,
        codeId: String,
    ) {
        ad.setFullScreenVideoAdInteractionListener(
            object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    Log.d(TAG, "onAdShow")
                    trackEvent(requestId, codeId, "shown")
                }

                override fun onAdVideoBarClick() {
                    trackEvent(requestId, codeId, "clicked")
                }

                override fun onAdClose() {
                    Log.d(TAG, "onAdClose")
                    trackEvent(requestId, codeId, "dismissed")
                    // The listener has no isPro value, so it reads it from the application's user
                    // store. A missing store or user counts as non-Pro, and preload then checks
                    // consent.
                    val isPro = (appContext as? NextApplication)
                        ?.userStore
                        ?.cachedUser
                        ?.isPro == true
                    preload(appContext, isPro)
                }

                override fun onVideoComplete() {}

                override fun onSkippedVideo() {}
            },
        )
    }

    private fun present(activity: Activity, ad: TTFullScreenVideoAd, isPro: Boolean) {
        // The gate and the activity's state are checked again at show time, since present runs on
        // a later main-thread post. markShown comes before the show call.
        if (!EchoExitInterstitialAdGate.canShow(isPro)) return
        if (activity.isFinishing || activity.isDestroyed) return
        EchoExitInterstitialAdGate.markShown()
        ad.showFullScreenVideoAd(activity)
        Log.d(TAG, "showFullScreenVideoAd")
    }

    private fun finishLoad() {
        synchronized(lock) { finishLoadLocked() }
    }

    /**
     * The caller must hold lock.
     */
    private fun finishLoadLocked() {
        isLoading = false
    }

}
