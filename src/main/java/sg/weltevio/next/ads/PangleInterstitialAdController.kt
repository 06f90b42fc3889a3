/*
 * Loads and shows Pangle full-screen video interstitials while keeping at most one ad cached and
 * one load in flight at a time. tryShow and preload both funnel into loadInternal, which waits for
 * the SDK, requests an ad, and hands the cached result to onAdCached. onAdCached either presents
 * the ad at once for a LOAD started by tryShow, or stores it for the next tryShow. State is shared
 * under one lock, and closing an ad triggers preload to warm the next one.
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
 * 穿山甲插屏全屏视频广告（展示受 [InterstitialAdGate] 控制）。
 *
 * ### 加载模式
 * - **PRELOAD**：后台预加载（冷启动或广告关闭后预热），仅缓存，不自动弹出
 * - **LOAD**：无缓存时临时加载，缓存完成后弹出
 *
 * ### 展示流程（tryShow）
 * 1. 前置校验（会员、Gate、概率）
 * 2. 有缓存 → 主线程 present → 关闭后 onAdClose 再 preload 预热下一个
 * 3. 无缓存且非加载中 → LOAD
 */
object PangleInterstitialAdController {
    private const val TAG = "PangleInterstitial"
    /**
     * A load waits up to 30 retries of 300 ms each, about 9 seconds, for the SDK to become ready
     * before giving up.
     */
    private const val SDK_READY_RETRY_DELAY_MS = 300L
    private const val SDK_READY_MAX_RETRY = 30
    /**
     * Runs presentation and SDK-ready retries on the main thread, whatever thread the caller or
     * SDK callback used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Guards the check-and-set of the fields below, so a load start, a cache hit and a cache take
     * cannot interleave.
     */
    private val lock = Any()
    /**
     * A cached ad counts as ready only when this is non-null and isCachedReady is true, and
     * tryShow clears both together.
     */
    @Volatile private var cachedAd: TTFullScreenVideoAd? = null
    @Volatile private var isCachedReady: Boolean = false
    @Volatile private var isLoading: Boolean = false
    /**
     * Holds the ad from onFullScreenVideoAdLoad until a cached callback arrives, because the
     * no-argument cached callback carries no ad.
     */
    @Volatile private var loadingAd: TTFullScreenVideoAd? = null
    /**
     * Reset at each load start, so only the first of the two cached callbacks for that load is
     * processed.
     */
    @Volatile private var cacheHandled: Boolean = false

    /**
     * 预加载（后台加载不展示）。广告关闭后也会调用。
     */
    fun preload(context: Context, isPro: Boolean) {
        val adsSuppressed = shouldSuppressAdsForMembership(context, isPro)
        if (adsSuppressed) return
        if (!PrivacyConsentStore.hasAccepted.value) return
        synchronized(lock) {
            // Skips a new load when a ready ad is already cached or a request is in flight.
            if (cachedAd != null && isCachedReady) return
            if (isLoading) return
        }
        val appContext = context.applicationContext
        // At this point adsSuppressed is false, so the isPro argument only repeats that check.
        loadInternal(
            appContext = appContext,
            loadType = TTAdLoadType.PRELOAD,
            showActivity = null,
            isPro = adsSuppressed,
        )
    }

    /**
     * 尝试显示插屏（优先用缓存）。无缓存时临时加载后展示。
     */
    fun tryShow(activity: ComponentActivity, isPro: Boolean) {
        val adsSuppressed = shouldSuppressAdsForMembership(activity, isPro)
        // A gate skip is recorded only for users who would otherwise see ads and have given
        // consent, so members and non-consenting users are not counted.
        if (!InterstitialAdGate.canShow(adsSuppressed)) {
            if (!adsSuppressed && PrivacyConsentStore.hasAccepted.value) {
                AdTracker.recordGateSkip("interstitial_exit_pull", "gate")
            }
            return
        }
        if (!InterstitialAdGate.passesProbability()) {
            AdTracker.recordGateSkip("interstitial_exit_pull", "probability")
            return
        }

        // Taking and clearing the cache in one locked step means two overlapping tryShow calls
        // cannot both present the same ad.
        val takenCached = synchronized(lock) {
            if (cachedAd != null && isCachedReady) {
                val ad = cachedAd
                cachedAd = null
                isCachedReady = false
                ad
            } else null
        }
        if (takenCached != null) {
            mainHandler.post { present(activity, takenCached, adsSuppressed) }
            return
        }

        // A load already in flight is not joined: a running PRELOAD will only cache its ad, so
        // this call shows nothing.
        val alreadyLoading = synchronized(lock) { isLoading }
        if (alreadyLoading) return

        val appContext = activity.applicationContext
        loadInternal(
            appContext = appContext,
            loadType = TTAdLoadType.LOAD,
            showActivity = activity,
            isPro = adsSuppressed,
        )
    }

    private fun loadInternal(
        appContext: Context,
        loadType: TTAdLoadType,
        showActivity: ComponentActivity?,
        isPro: Boolean,
        sdkReadyRetryCount: Int = 0,
    ) {
        // This isPro is the caller's already computed suppression flag.
        if (isPro) return
        if (!PrivacyConsentStore.hasAccepted.value) return

        synchronized(lock) {
            if (isLoading) return
            isLoading = true
            cacheHandled = false
            loadingAd = null
        }

        // If the SDK is not ready, it is started and the load is retried after a delay. finishLoad
        // runs before each retry, because the re-entered loadInternal would otherwise stop at its
        // own isLoading check.
        if (!PangleAdManager.isSdkReady()) {
            PangleAdManager.start(appContext)
            // The first call has count 0 and each retry adds 1, so the 30th retry (count 30) logs,
            // clears isLoading and stops.
            if (sdkReadyRetryCount >= SDK_READY_MAX_RETRY) {
                Log.w(TAG, "load skipped, SDK not ready")
                finishLoad()
                return
            }
            mainHandler.postDelayed({
                finishLoad()
                loadInternal(
                    appContext = appContext,
                    loadType = loadType,
                    showActivity = showActivity,
                    isPro = isPro,
                    sdkReadyRetryCount = sdkReadyRetryCount + 1,
                )
            }, SDK_READY_RETRY_DELAY_MS)
            return
        }

        PangleAdManager.syncThemeStatus(appContext)

        val codeId = PangleAdManager.getInterstitialCodeId()
        val requestId = AdTracker.newRequestId()
        val adNative = TTAdSdk.getAdManager().createAdNative(appContext)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdLoadType(loadType)
            .build()

        adNative.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, message: String?) {
                Log.w(TAG, "load failed: code=$code msg=$message")
                trackEvent(
                    requestId = requestId,
                    codeId = codeId,
                    event = "failed",
                    failureCode = code.toString(),
                    failureMessage = message,
                )
                // Clears loading state without touching any ad that is already cached.
                loadingAd = null
                finishLoad()
            }

            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                if (ad == null) {
                    Log.w(TAG, "load returned null ad")
                    trackEvent(
                        requestId = requestId,
                        codeId = codeId,
                        event = "failed",
                        failureMessage = "null ad",
                    )
                    // A null ad ends the load, so isLoading does not stay stuck at true.
                    finishLoad()
                    return
                }
                loadingAd = ad
                bindInteractionListener(
                    ad = ad,
                    appContext = appContext,
                    requestId = requestId,
                    codeId = codeId,
                )
            }

            // Both cached overloads route to onAdCached, and cacheHandled keeps a second
            // invocation from processing the same load twice.
            override fun onFullScreenVideoCached() {
                val ad = loadingAd ?: return
                onAdCached(
                    ad = ad,
                    appContext = appContext,
                    showActivity = showActivity,
                    isPro = isPro,
                    requestId = requestId,
                    codeId = codeId,
                )
            }

            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                // Uses the ad passed in, or falls back to the one stored at load time. If neither
                // exists, the callback is ignored.
                val cached = ad ?: loadingAd ?: return
                onAdCached(
                    ad = cached,
                    appContext = appContext,
                    showActivity = showActivity,
                    isPro = isPro,
                    requestId = requestId,
                    codeId = codeId,
                )
            }
        })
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
            "interstitial_exit_pull",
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
        // Membership is checked again because it may have changed while the ad was loading.
        val adsSuppressed = shouldSuppressAdsForMembership(appContext, isPro)
        if (adsSuppressed) {
            finishLoad()
            return
        }
        // Shows at once only when tryShow started this load with an activity and the gate still
        // allows it. A PRELOAD, which has a null activity, always ends up cached.
        if (showActivity != null && InterstitialAdGate.canShow(adsSuppressed)) {
            finishLoad()
            mainHandler.post {
                present(showActivity, ad, adsSuppressed)
            }
            return
        }
        // Storing the ad and clearing isLoading under one lock means tryShow never sees the load
        // finished before the cache is filled.
        synchronized(lock) {
            cachedAd = ad
            isCachedReady = true
            finishLoadLocked()
        }
        Log.d(TAG, "interstitial cached")
    }

    private fun bindInteractionListener(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        requestId: String,
        codeId: String,
    ) {
        ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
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
                // Warms the next ad after dismissal. The computed suppression flag is passed as
                // isPro, and preload checks membership again anyway.
                preload(appContext, shouldSuppressAdsForMembership(appContext, isPro = false))
            }
            override fun onVideoComplete() {}
            override fun onSkippedVideo() {}
        })
    }

    private fun present(activity: Activity, ad: TTFullScreenVideoAd, isPro: Boolean) {
        // Checks the gate and the activity again at present time, because a posted present can run
        // after the state has changed.
        val adsSuppressed = shouldSuppressAdsForMembership(activity, isPro)
        if (!InterstitialAdGate.canShow(adsSuppressed)) return
        if (activity.isFinishing || activity.isDestroyed) return
        // Marks the show in the gate before calling the SDK, so the gate already counts this
        // impression.
        InterstitialAdGate.markShown()
        ad.showFullScreenVideoAd(activity)
        Log.d(TAG, "showFullScreenVideoAd")
    }

    private fun shouldSuppressAdsForMembership(context: Context, isPro: Boolean): Boolean {
        // Suppresses ads when the caller says the user is Pro, when the application is not
        // NextApplication, or when its userStore is null. Otherwise the store decides.
        if (isPro) return true
        val userStore = (context.applicationContext as? NextApplication)?.userStore
            ?: return true
        return userStore.shouldSuppressAdsForMembership()
    }

    private fun finishLoad() {
        synchronized(lock) {
            finishLoadLocked()
        }
    }

    /**
     * The caller must hold lock. onAdCached calls this inside its own synchronized block, together
     * with setting the cache.
     */
    private fun finishLoadLocked() {
        isLoading = false
    }
}
