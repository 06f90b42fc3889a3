/*
 * Loads, caches and shows a Pangle full-screen video ad that unlocks a resource, and reports
 * whether the user earned the reward. Each step first checks privacy consent and the remote unlock
 * config. preload and tryShow both go through loadInternal, which waits for the SDK and requests
 * the ad. When the video is cached, onCached either presents it at once (tryShow) or keeps it in a
 * one-slot cache (preload) for a later tryShow. present arms the pending callbacks, and the
 * interaction listener settles them on close. Loading, showing and cache state are checked and
 * changed under lock.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.ResourceBalanceStore
import sg.weltevio.next.domain.model.ResourceUnlockVideoType

/** 管理资源解锁插屏广告的预加载、展示和回调生命周期。 */
object PangleResourceUnlockInterstitialAdController {
    private const val TAG = "ResourceUnlockInterstitial"
    /**
     * The SDK is polled up to 30 times, 300 ms apart, so a load waits about 9 seconds for the SDK
     * before giving up.
     */
    private const val SDK_READY_RETRY_DELAY_MS = 300L
    private const val SDK_READY_MAX_RETRY = 30
    /**
     * Presentation and all caller callbacks from asynchronous paths are posted here, so they run
     * on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    private val lock = Any()
    @Volatile private var isCachedReady = false
    /**
     * One-slot cache, filled only by the preload path of onCached and emptied by tryShow or a new
     * preload.
     */
    @Volatile private var cachedAd: TTFullScreenVideoAd? = null
    @Volatile private var cachedResourceType: String? = null
    @Volatile private var cachedRequestId: String? = null
    @Volatile private var cachedCodeId: String? = null
    @Volatile internal var isShowing = false
    @Volatile private var isLoading = false
    /**
     * Makes onCached run once per load, because the SDK listener has two cached callbacks.
     */
    @Volatile private var cacheHandled = false
    /**
     * Ad from onFullScreenVideoAdLoad, used when the cached callback that takes no argument fires.
     */
    @Volatile internal var loadingAd: TTFullScreenVideoAd? = null
    /**
     * Only one ad shows at a time, so one slot per callback holds the outcome handlers of the
     * current presentation.
     */
    @Volatile private var pendingOnRewarded: (() -> Unit)? = null
    @Volatile private var pendingOnClosedWithoutReward: (() -> Unit)? = null
    /**
     * Makes exactly one of the two pending callbacks fire per presentation, even if close and a
     * show failure both report.
     */
    @Volatile private var resultDelivered = false
    /**
     * Set by onAdShow; on close it decides whether the server is asked about the reward.
     */
    @Volatile internal var adWasShown = false

    /**
     * 预加载指定资源解锁的插屏广告，不需要 Activity
     *
     * 幂等：已有缓存则跳过；资源类型变化则清缓存重新加载
     */
    fun preload(context: Context, resourceType: String) {
        // Returns with no callback when the ad may not be used.
        if (!canUse(resourceType)) return
        synchronized(lock) {
            // A ready cache for the same resource type makes this call a no-op; the code id is
            // only compared later, in tryShow.
            if (cachedAd != null && isCachedReady && cachedResourceType == resourceType) return
            if (isLoading || isShowing) return
            // Any cache left here is not ready or belongs to another resource type, so it is
            // dropped before reloading.
            clearCachedLocked()
        }
        loadInternal(
            appContext = context.applicationContext,
            loadType = TTAdLoadType.PRELOAD,
            showActivity = null,
            resourceType = resourceType,
            retryCount = 0,
            onRewarded = null,
            onClosedWithoutReward = null
        )
    }

    /**
     * 尝试展示指定资源解锁的插屏广告。
     */
    fun tryShow(
        activity: ComponentActivity,
        resourceType: String,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit
    ) {
        // This early exit calls back on the caller's thread; later failures are posted to the main
        // thread.
        if (!canUse(resourceType)) {
            onClosedWithoutReward()
            return
        }

        val expectedCodeId = configuredCodeId(resourceType)
        val cached = synchronized(lock) {
            // Because synchronized is inline, this return leaves tryShow itself.
            if (isShowing) {
                mainHandler.post { onClosedWithoutReward() }
                return
            }
            val ad = cachedAd
            // The cache is used only if resource type and code id still match the config, so a
            // changed code id discards the old ad.
            if (ad != null && isCachedReady && cachedResourceType == resourceType && cachedCodeId == expectedCodeId) {
                // The request and code ids are stored with cachedAd in onCached; clearing inside
                // the lock stops a second tryShow from showing the same ad.
                CachedAd(ad, cachedRequestId!!, cachedCodeId!!).also { clearCachedLocked() }
            } else {
                clearCachedLocked()
                null
            }
        }
        if (cached != null) {
            mainHandler.post {
                present(activity, cached.ad, resourceType, onRewarded, onClosedWithoutReward, cached.requestId, cached.codeId)
            }
            return
        }

        synchronized(lock) {
            // A load already running (for example a preload) is not awaited; the caller gets no
            // reward, and that load still fills the cache.
            if (isLoading) {
                mainHandler.post { onClosedWithoutReward() }
                return
            }
        }

        // Passing the activity makes onCached present the ad as soon as it is cached.
        loadInternal(
            appContext = activity.applicationContext,
            loadType = TTAdLoadType.LOAD,
            showActivity = activity,
            resourceType = resourceType,
            retryCount = 0,
            onRewarded = onRewarded,
            onClosedWithoutReward = onClosedWithoutReward
        )
    }

    private fun canUse(resourceType: String): Boolean {
        if (!PrivacyConsentStore.hasAccepted.value) return false
        val unlockConfig = AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType)
        // Both conditions are needed: an available unlock whose videoType is a rewarded video, not
        // INTERSTITIAL, returns false.
        return unlockConfig.isVideoAvailable && unlockConfig.videoType == ResourceUnlockVideoType.INTERSTITIAL
    }

    private fun configuredCodeId(resourceType: String): String? {
        // A blank id becomes null, so it never equals a real code id in later comparisons.
        return AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType).interstitialCodeId?.takeIf { it.isNotBlank() }
    }

    private fun loadInternal(
        appContext: Context,
        loadType: TTAdLoadType,
        showActivity: ComponentActivity?,
        resourceType: String,
        retryCount: Int,
        onRewarded: (() -> Unit)?,
        onClosedWithoutReward: (() -> Unit)?
    ) {
        // Checked again on every retry, so withdrawn consent or a config change during the SDK
        // wait ends the load.
        if (!canUse(resourceType)) {
            onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
            return
        }
        synchronized(lock) {
            // Only one load runs at a time; a second one returns here without any callback.
            if (isLoading) return
            isLoading = true
            // Reset for each load, so onCached accepts this load's cache event.
            cacheHandled = false
            loadingAd = null
        }

        // isLoading stays true during the delay, which blocks other loads; finishLoad right before
        // re-entry lets the retried call pass the isLoading check.
        if (!PangleAdManager.isSdkReady()) {
            PangleAdManager.start(appContext)
            // Retries 0 to 29 reschedule; on the thirtieth failure the load ends and the caller
            // gets the no-reward callback.
            if (retryCount < SDK_READY_MAX_RETRY) {
                mainHandler.postDelayed({
                    finishLoad()
                    loadInternal(
                        appContext,
                        loadType,
                        showActivity,
                        resourceType,
                        retryCount + 1,
                        onRewarded,
                        onClosedWithoutReward
                    )
                }, SDK_READY_RETRY_DELAY_MS)
                return
            }
            finishLoad()
            onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
            return
        }

        PangleAdManager.syncThemeStatus(appContext)
        val codeId = AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType).interstitialCodeId
        if (codeId.isNullOrBlank()) {
            Log.w(TAG, "load skipped, resource interstitial code id is empty")
            finishLoad()
            onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
            return
        }

        // Ties every tracked event of this load and show to one id, which onAdClose later looks up
        // among the rewarded ids.
        val requestId = AdTracker.newRequestId()
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdLoadType(loadType)
            .build()
        TTAdSdk.getAdManager().createAdNative(appContext).loadFullScreenVideoAd(
            adSlot,
            object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    track(requestId, codeId, "failed", resourceType, failureCode = code.toString(), failureMessage = message)
                    loadingAd = null
                    finishLoad()
                    onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
                }

                // The ad is loaded but its video may not be cached yet; the listener is bound now
                // so show and close events carry this request id.
                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                    if (ad == null) {
                        track(requestId, codeId, "failed", resourceType, failureMessage = "null ad")
                        finishLoad()
                        onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
                        return
                    }
                    loadingAd = ad
                    bindInteractionListener(ad, appContext, requestId, codeId, resourceType)
                }

                // Both cached overloads lead to onCached, where cacheHandled drops the second
                // call.
                override fun onFullScreenVideoCached() {
                    loadingAd?.let { onCached(it, showActivity, resourceType, onRewarded, onClosedWithoutReward, requestId, codeId) }
                }
                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                    (ad ?: loadingAd)?.let { onCached(it, showActivity, resourceType, onRewarded, onClosedWithoutReward, requestId, codeId) }
                }
            }
        )
    }

    internal fun onCached(
        ad: TTFullScreenVideoAd,
        showActivity: ComponentActivity?,
        resourceType: String,
        onRewarded: (() -> Unit)?,
        onClosedWithoutReward: (() -> Unit)?,
        requestId: String,
        codeId: String
    ) {
        synchronized(lock) {
            if (cacheHandled) return
            cacheHandled = true
        }

        track(requestId, codeId, "loaded", resourceType)
        loadingAd = null

        if (showActivity != null) {
            // Config is checked again because it may have changed during the load; an ad for an
            // outdated code id is never presented.
            val shouldPresent = canUse(resourceType) && configuredCodeId(resourceType) == codeId
            finishLoad()
            if (shouldPresent) {
                mainHandler.post {
                    present(
                        showActivity,
                        ad,
                        resourceType,
                        onRewarded ?: {},
                        onClosedWithoutReward ?: {},
                        requestId,
                        codeId
                    )
                }
            } else {
                onClosedWithoutReward?.let { callback -> mainHandler.post { callback() } }
            }
        } else {
            // A preloaded ad that no longer matches the config is thrown away instead of cached.
            if (!canUse(resourceType) || configuredCodeId(resourceType) != codeId) {
                finishLoad()
                return
            }
            synchronized(lock) {
                cachedAd = ad
                cachedResourceType = resourceType
                cachedRequestId = requestId
                cachedCodeId = codeId
                isCachedReady = true
                // The cache fields and isLoading change under one lock hold, so no thread sees the
                // load finished while the cache is still empty.
                finishLoadLocked()
            }
        }
    }

    internal fun bindInteractionListener(
        ad: TTFullScreenVideoAd,
        appContext: Context,
        requestId: String,
        codeId: String,
        resourceType: String
    ) {
        // Bound once per loaded ad, so these events always use the requestId of the load that
        // produced it.
        ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        override fun onAdShow() {
            adWasShown = true
            track(requestId, codeId, "shown", resourceType)
        }

        override fun onAdVideoBarClick() {
            track(requestId, codeId, "clicked", resourceType)
        }

        override fun onAdClose() {
            // reward_earned reports only whether the ad was shown; the real reward comes from the
            // flush result below.
            track(requestId, codeId, "dismissed", resourceType, payload = mapOf("reward_earned" to adWasShown))
            if (adWasShown) {
                // A reward is granted only if the flush succeeds and its rewardedRequestIds
                // include this request; otherwise the no-reward callback runs.
                AdTracker.flush { result ->
                    mainHandler.post {
                        // Cleared before the callback, so the callback can call tryShow again
                        // right away.
                        isShowing = false
                        if (result.success && result.rewardedRequestIds.contains(requestId)) {
                            deliverRewarded(appContext)
                        } else {
                            deliverClosedWithoutReward()
                        }
                    }
                }
            } else {
                // A close without onAdShow skips the flush and gives no reward.
                isShowing = false
                deliverClosedWithoutReward()
            }
        }

        override fun onVideoComplete() {
        }

        override fun onSkippedVideo() {
        }
        })
    }

    private fun present(
        activity: Activity,
        ad: TTFullScreenVideoAd,
        resourceType: String,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
        requestId: String,
        codeId: String
    ) {
        // Runs on the main thread from a post, so the callback here is direct; a finishing or
        // destroyed activity cannot show the ad.
        if (!canUse(resourceType) || configuredCodeId(resourceType) != codeId || activity.isFinishing || activity.isDestroyed) {
            onClosedWithoutReward()
            return
        }
        synchronized(lock) {
            // Check-and-set under the lock lets only one presentation claim isShowing.
            if (isShowing) {
                onClosedWithoutReward()
                return
            }
            isShowing = true
        }
        // Per-show state is reset only after isShowing is claimed, so a rejected call cannot
        // overwrite the callbacks of the ad on screen.
        adWasShown = false
        resultDelivered = false
        pendingOnRewarded = onRewarded
        pendingOnClosedWithoutReward = onClosedWithoutReward
        try {
            // If this succeeds, the result arrives later through onAdClose; a throw is handled
            // right here.
            ad.showFullScreenVideoAd(activity)
        } catch (throwable: Throwable) {
            Log.w(TAG, "showFullScreenVideoAd failed", throwable)
            track(requestId, codeId, "failed", resourceType, failureMessage = throwable.message ?: "show failed", payload = mapOf("stage" to "show"))
            isShowing = false
            deliverClosedWithoutReward()
        }
    }

    internal fun deliverRewarded(appContext: Context) {
        // The first delivery wins; both pending slots are cleared so a late close cannot fire the
        // other callback.
        if (resultDelivered) return
        resultDelivered = true
        val callback = pendingOnRewarded
        pendingOnRewarded = null
        pendingOnClosedWithoutReward = null
        callback?.invoke()
        // Balances are refetched after a reward because the unlock changes them on the server.
        refreshBalances(appContext)
    }

    internal fun deliverClosedWithoutReward() {
        if (resultDelivered) return
        resultDelivered = true
        val callback = pendingOnClosedWithoutReward
        pendingOnRewarded = null
        pendingOnClosedWithoutReward = null
        callback?.invoke()
    }

    private fun track(
        requestId: String,
        codeId: String,
        event: String,
        resourceType: String,
        failureCode: String? = null,
        failureMessage: String? = null,
        payload: Map<String, Any?> = emptyMap()
    ) {
        // Every event is tagged with the placement and the resource and video type; payload keys
        // override base keys of the same name, since Map plus favors the right side.
        AdTracker.track(
            requestId,
            event,
            "pull_reward_video",
            codeId,
            failureCode,
            failureMessage,
            mapOf(
                "resource_type" to resourceType,
                "video_type" to ResourceUnlockVideoType.INTERSTITIAL.wireValue
            ) + payload
        )
    }

    private fun refreshBalances(context: Context) {
        // A context whose application is not NextApplication skips the refresh.
        val app = context.applicationContext as? NextApplication ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Only a successful fetch replaces the stored balances; a failure leaves them
            // unchanged.
            app.commerceRepository.getResourceBalances().onSuccess { balances ->
                ResourceBalanceStore.replaceAll(balances)
            }
        }
    }

    internal fun finishLoad() {
        synchronized(lock) { finishLoadLocked() }
    }

    /**
     * The caller must hold lock.
     */
    private fun finishLoadLocked() {
        isLoading = false
    }

    /**
     * The caller must hold lock; isLoading and isShowing are left unchanged.
     */
    private fun clearCachedLocked() {
        cachedAd = null
        cachedResourceType = null
        cachedRequestId = null
        cachedCodeId = null
        isCachedReady = false
    }

    /**
     * A snapshot taken under the lock, so present keeps the ad and ids after the cache fields are
     * cleared.
     */
    private data class CachedAd(
        val ad: TTFullScreenVideoAd,
        val requestId: String,
        val codeId: String
    )
}
