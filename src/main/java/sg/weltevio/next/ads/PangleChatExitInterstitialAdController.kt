/*
 * Loads and shows a Pangle fullscreen video ad after a chat is left, taking it from a
 * background-preloaded cache or, if none is ready, loading one directly for the activity in front.
 * preload and tryShow both go through loadInternal, whose listener passes the cached ad to
 * onAdCached, which either presents it at once or stores it in cachedAd. A shared lock guards the
 * loading flag and the cache slot, so only one load runs at a time. Nothing loads for Pro users or
 * before privacy consent is accepted. Closing a shown ad starts a new preload, so the cache
 * refills after each display.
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
 * Chat-exit interstitial (fullscreen video). Uses PRELOAD for background caching.
 */
object PangleChatExitInterstitialAdController {
    private const val TAG = "PangleChatExitInterstitial"
    private const val SDK_READY_RETRY_DELAY_MS = 300L
    /**
     * With 30 retries spaced 300 ms apart, a load waits about 9 seconds for the SDK before it
     * gives up.
     */
    private const val SDK_READY_MAX_RETRY = 30
    private const val EXIT_SHOW_DELAY_MS = 300L

    /**
     * Guards isLoading, cacheHandled, cachedAd and isCachedReady, which are read and written from
     * SDK callbacks and main-thread posts.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var loadingAd: TTFullScreenVideoAd? = null

    @Volatile
    private var cachedAd: TTFullScreenVideoAd? = null

    @Volatile
    private var isCachedReady: Boolean = false

    @Volatile
    private var isLoading: Boolean = false

    /**
     * A load can report caching through either cached callback, and this flag lets only the first
     * one hand the ad on.
     */
    @Volatile
    private var cacheHandled: Boolean = false

    /** A chat was left: the exit is counted, then the ad is tried on the activity in front. */
    fun onChatExited(isPro: Boolean) {
        ChatExitInterstitialAdGate.recordExit()
        // After 300 ms the ad goes to whichever activity AppForegroundActivity reports at that
        // moment. If there is none, the exit is still counted but nothing is shown.
        mainHandler.postDelayed({
            val activity = AppForegroundActivity.get() ?: return@postDelayed
            tryShow(activity, isPro)
        }, EXIT_SHOW_DELAY_MS)
    }

    fun preload(context: Context, isPro: Boolean) {
        if (isPro || !PrivacyConsentStore.hasAccepted.value) return
        synchronized(lock) {
            // A ready cached ad or a running load makes preload do nothing. loadInternal checks
            // isLoading again under the lock, because the lock is released in between.
            if (cachedAd != null && isCachedReady) return
            if (isLoading) return
        }
        val appContext = context.applicationContext
        loadInternal(appContext, TTAdLoadType.PRELOAD, showActivity = null, isPro = isPro)
    }

    fun tryShow(activity: ComponentActivity, isPro: Boolean) {
        if (!ChatExitInterstitialAdGate.canShow(isPro)) {
            // A gate skip is recorded only for non-Pro users with consent, so Pro users and
            // sessions without consent leave no skip record.
            if (!isPro && PrivacyConsentStore.hasAccepted.value) {
                AdTracker.recordGateSkip("interstitial_exit_chat", "gate")
            }
            return
        }
        if (!ChatExitInterstitialAdGate.passesProbability()) {
            AdTracker.recordGateSkip("interstitial_exit_chat", "probability")
            return
        }
        val ready: TTFullScreenVideoAd?
        synchronized(lock) {
            // Taking the cached ad and clearing the slot in one locked step means each cached ad
            // reaches at most one show.
            ready = if (cachedAd != null && isCachedReady) cachedAd else null
            if (ready != null) {
                cachedAd = null
                isCachedReady = false
            }
        }
        val adToShow = ready
        if (adToShow != null) {
            mainHandler.post { present(activity, adToShow, isPro) }
            return
        }
        synchronized(lock) {
            // With no cached ad and a load already running, this exit shows nothing. The running
            // load keeps going and caches or presents its own result.
            if (isLoading) return
        }
        val appContext = activity.applicationContext
        // A LOAD passes the activity so that onAdCached can present the ad as soon as it is
        // cached.
        loadInternal(appContext, TTAdLoadType.LOAD, showActivity = activity, isPro = isPro)
    }

    private fun loadInternal(
        appContext: Context,
        loadType: TTAdLoadType,
        showActivity: ComponentActivity?,
        isPro: Boolean,
        retryCount: Int = 0
    ) {
        if (isPro || !PrivacyConsentStore.hasAccepted.value) return
        synchronized(lock) {
            if (isLoading) return
            isLoading = true
            // Resetting cacheHandled lets the first cached callback of this new load through.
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
            // The retry clears isLoading just before calling again, because loadInternal returns
            // early while the flag is set. At retryCount 30 the load is dropped instead.
            mainHandler.postDelayed({
                finishLoad()
                loadInternal(appContext, loadType, showActivity, isPro, retryCount + 1)
            }, SDK_READY_RETRY_DELAY_MS)
            return
        }
        PangleAdManager.syncThemeStatus(appContext)
        val codeId = PangleAdManager.getChatExitInterstitialCodeId()
        val requestId = AdTracker.newRequestId()
        val adNativeLoader = TTAdSdk.getAdManager().createAdNative(appContext)
        adNativeLoader.loadFullScreenVideoAd(
            AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(loadType)
                .build(),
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
                        trackEvent(requestId, codeId, "failed", failureMessage = "null ad")
                        finishLoad()
                        return
                    }
                    // The ad is held in loadingAd until a cached callback arrives. Its listener is
                    // bound now, so shows, clicks and closes are tracked.
                    loadingAd = ad
                    bindInteractionListener(ad, appContext, requestId, codeId)
                }

                override fun onFullScreenVideoCached() {
                    val ad = loadingAd ?: return
                    onAdCached(ad, appContext, showActivity, isPro, requestId, codeId)
                }

                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                    // The ad passed in is preferred, falling back to the one kept from
                    // onFullScreenVideoAdLoad.
                    val cachedAd = ad ?: loadingAd ?: return
                    onAdCached(cachedAd, appContext, showActivity, isPro, requestId, codeId)
                }
            }
        )
    }

    private fun trackEvent(
        requestId: String,
        codeId: String?,
        event: String,
        failureCode: String? = null,
        failureMessage: String? = null
    ) {
        AdTracker.track(requestId, event, "interstitial_exit_chat", codeId, failureCode, failureMessage)
    }

    private fun onAdCached(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        showActivity: ComponentActivity?,
        isPro: Boolean,
        requestId: String,
        codeId: String?
    ) {
        synchronized(lock) {
            if (cacheHandled) return
            cacheHandled = true
        }
        trackEvent(requestId, codeId, "loaded")
        loadingAd = null
        // The gate is checked again because the load takes time. If the check fails, or this was a
        // preload, the ad goes to the cache instead of being shown.
        if (showActivity != null && ChatExitInterstitialAdGate.canShow(isPro)) {
            finishLoad()
            mainHandler.post { present(showActivity, ad, isPro) }
        } else {
            synchronized(lock) {
                cachedAd = ad
                isCachedReady = true
                // Uses the locked variant because the lock is already held here.
                finishLoadLocked()
            }
            Log.d(TAG, "chat exit interstitial cached")
        }
    }

    private fun bindInteractionListener(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        requestId: String,
        codeId: String?
    ) {
        ad.setFullScreenVideoAdInteractionListener(object :
            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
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
                // Pro status is read from NextApplication's cached user. Without that application
                // or user it counts as non-Pro, so the preload still runs if consent was given.
                val isPro = (appContext as? NextApplication)
                    ?.userStore
                    ?.cachedUser
                    ?.isPro == true
                preload(appContext, isPro)
            }

            override fun onVideoComplete() {}

            override fun onSkippedVideo() {}
        })
    }

    private fun present(activity: Activity, ad: TTFullScreenVideoAd, isPro: Boolean) {
        // Rechecked at show time because the post may run after the activity has finished.
        // markShown counts only ads actually handed to the SDK.
        if (!ChatExitInterstitialAdGate.canShow(isPro) || activity.isFinishing || activity.isDestroyed) {
            return
        }
        ChatExitInterstitialAdGate.markShown()
        ad.showFullScreenVideoAd(activity)
        Log.d(TAG, "showFullScreenVideoAd")
    }

    private fun finishLoad() {
        synchronized(lock) { finishLoadLocked() }
    }

    /**
     * The caller must already hold lock.
     */
    private fun finishLoadLocked() {
        isLoading = false
    }
}
