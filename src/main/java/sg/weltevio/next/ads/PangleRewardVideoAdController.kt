/*
 * Shows rewarded video ads from the Pangle SDK for two flows: resource unlocks, driven by preload
 * and tryShow, and free Pro sessions, driven by showFreePro. The unlock flow keeps its state in
 * lock-guarded fields: a single-slot cache of one loaded ad keyed by resource type, an in-flight
 * load flag, and reward flags that present resets for each presentation and the interaction
 * listener reads. Loads go through loadInternal, which retries while the SDK starts. onAdCached
 * then either parks the ad in the cache or presents it. Each unlock presentation ends through
 * deliverRewarded or deliverClosedWithoutReward, and the unlock flow is blocked while a free Pro
 * request id is set.
 */
package sg.weltevio.next.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.ResourceBalanceStore
import sg.weltevio.next.data.model.FreeProVideoSessionDto
import sg.weltevio.next.domain.model.ResourceUnlockVideoType

/**
 * 抽碎片激励视频。
 *
 *  - **预缓存池**：同一时刻最多缓存一条 ad，按资源类型匹配后取用。
 *  - **load ↔ show 绑定**：LOAD 路径只在 onRewardVideoCached 后展示，
 *    由 [cacheHandled] + [loadingAd] 保证每次加载只处理一次。
 *  - **展示期间**：[isShowing] 或免费 Pro 视频进行中时不发起预加载。
 *  - **onVideoError**：拒绝后续 reward 回调，并按未获得奖励结束本次展示。
 */
object PangleRewardVideoAdController {

    private const val TAG = "PangleRewardVideo"

    /**
     * Together with the delay below, a load waits up to 30 × 300 ms = 9 s of retries for the SDK
     * to become ready before giving up.
     */
    private const val SDK_READY_MAX_RETRY = 30
    private const val SDK_READY_RETRY_DELAY_MS = 300L

    /**
     * Caller callbacks, SDK-ready retries and presentations are posted here so they run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Single-slot preload cache. An ad is usable when cachedAd is set, isCachedReady is true and
     * cachedResourceType equals the requested type; the three fields are set or cleared together.
     */
    @Volatile private var cachedAd: TTRewardVideoAd? = null
    @Volatile private var cachedResourceType: String? = null
    @Volatile private var isCachedReady: Boolean = false
    /**
     * Set from the start of a load attempt until finishLoad. It blocks preload, a second runLoad,
     * tryShow's LOAD path and showFreePro.
     */
    @Volatile private var isLoading: Boolean = false
    /**
     * Ad returned by onRewardVideoAdLoad, kept so the no-argument onRewardVideoCached callback can
     * reach it.
     */
    @Volatile private var loadingAd: TTRewardVideoAd? = null
    /**
     * Set by the first onAdCached call of a load, so the two cached callbacks together handle an
     * ad once.
     */
    @Volatile private var cacheHandled: Boolean = false
    /**
     * Resource type of the latest load or presentation; preloadPullIfNeeded acts only when it is
     * PULL.
     */
    @Volatile private var activeResourceType: String = "PULL"
    /**
     * Non-null while a free Pro session runs. Unlock preloads, shows and presentations refuse to
     * start meanwhile, and FreeProPresentation compares it with its own id to tell whether it is
     * still current.
     */
    @Volatile private var freeProActiveRequestId: String? = null
    /**
     * Set in present; cleared on close, on a video error or when showing throws.
     */
    @Volatile private var isShowing: Boolean = false
    /**
     * Per-presentation flags reset in present. rewardEarned is set by the first accepted verify or
     * arrived callback, rewardRejected by a video error or a show failure, and resultDelivered
     * once a caller callback has been consumed.
     */
    @Volatile private var rewardEarned: Boolean = false
    @Volatile private var rewardRejected: Boolean = false
    @Volatile private var resultDelivered: Boolean = false
    /**
     * Caller callbacks for the current presentation. Whichever deliver function runs first clears
     * both, so at most one of them runs.
     */
    @Volatile private var pendingOnRewarded: (() -> Unit)? = null
    @Volatile private var pendingOnClosedWithoutReward: (() -> Unit)? = null

    /**
     * Starts a background PRELOAD load for resourceType unless consent is missing, the type is
     * disabled, a matching ready ad is already cached, or a load, show or free Pro session is in
     * progress. Because the pool holds one ad, an ad cached for a different type is dropped before
     * the new load.
     */
    fun preload(context: Context, resourceType: String = "PULL") {
        if (!PrivacyConsentStore.hasAccepted.value || !isRewardVideoEnabled(resourceType)) return
        val shouldLoad = synchronized(lock) {
            when {
                (cachedAd != null && isCachedReady && cachedResourceType == resourceType) -> false
                (isLoading || isShowing || freeProActiveRequestId != null) -> false
                else -> {
                    cachedAd = null
                    cachedResourceType = null
                    isCachedReady = false
                    true
                }
            }
        }
        if (!shouldLoad) return
        // The application context is passed on so the background load does not keep a reference to
        // an activity.
        val appContext = context.applicationContext
        loadInternal(
            appContext = appContext,
            loadType = TTAdLoadType.PRELOAD,
            showActivity = null,
            resourceType = resourceType,
            onRewarded = null,
            onClosedWithoutReward = null,
        )
    }

    /**
     * 展示激励视频。
     *
     * 状态机：
     *  1. synchronized(lock) 检查是否在 show，避免重入；
     *  2. PRELOAD 池有匹配资源类型的 ad → 取出后展示 → return；
     *  3. PRELOAD 池为空但 load 还在进行 → 直接回调未获得奖励；
     *  4. 否则发起 LOAD；onRewardVideoCached 后展示。
     *
     * [onRewarded] 在确认获得奖励时回调；[onClosedWithoutReward] 在未获得奖励（广告
     * 错误 / 关闭 / 未确认 reward）时回调。展示开始后两者**互斥且只发一次**（[resultDelivered]）。
     */
    fun tryShow(
        activity: ComponentActivity,
        resourceType: String = "PULL",
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
    ) {
        // On this early exit the caller's callback runs synchronously on the calling thread,
        // unlike the posted callbacks below.
        if (!PrivacyConsentStore.hasAccepted.value || !isRewardVideoEnabled(resourceType)) {
            onClosedWithoutReward(); return
        }
        synchronized(lock) {
            if (isShowing || freeProActiveRequestId != null) {
                mainHandler.post { onClosedWithoutReward() }; return
            }
            // 记录当前资源类型
            activeResourceType = resourceType
        }
        // PRELOAD 池优先
        val cached: TTRewardVideoAd?
        synchronized(lock) {
            // A matching ad is taken out of the pool, so a second tryShow cannot present the same
            // ad.
            cached = if (cachedAd != null && isCachedReady && cachedResourceType == resourceType) {
                cachedAd.also {
                    cachedAd = null; cachedResourceType = null; isCachedReady = false
                }
            } else null
            // A non-matching cached ad is discarded here. For example, a cached PULL ad is dropped
            // when another type is requested, and the LOAD path below starts a fresh load.
            if (cached == null) {
                cachedAd = null; cachedResourceType = null; isCachedReady = false
            }
        }
        if (cached != null) {
            // present rechecks isShowing and the free Pro id under the lock, because state may
            // change before the posted block runs.
            mainHandler.post { present(activity, cached, resourceType, onRewarded, onClosedWithoutReward) }
            return
        }
        // PRELOAD 池为空 + 正在 load → 直接 callback，不重复 load
        synchronized(lock) { if (isLoading) { mainHandler.post { onClosedWithoutReward() }; return } }
        // 真正 LOAD 路径：只在 onRewardVideoCached 回调里触发 show
        loadInternal(
            appContext = activity.applicationContext,
            loadType = TTAdLoadType.LOAD,
            showActivity = activity,
            resourceType = resourceType,
            onRewarded = onRewarded,
            onClosedWithoutReward = onClosedWithoutReward,
        )
    }

    /**
     * A type counts as enabled when its unlock config has videos enabled, at least one unlock and
     * the rewarded video type; preload, tryShow and each load attempt check this.
     */
    private fun isRewardVideoEnabled(resourceType: String): Boolean {
        val config = AdConfigStore.current.pullRewardVideo.unlockConfigFor(resourceType)
        return config.videoEnabled &&
            config.unlockCount > 0 &&
            config.videoType == ResourceUnlockVideoType.REWARDED
    }

    /**
     * Base payload for trackEvent. It is the left operand of +, so on a key clash the extra
     * payload's value wins.
     */
    private fun resourcePayload(resourceType: String): Map<String, Any?> = mapOf(
        "resource_type" to resourceType,
        "video_type" to ResourceUnlockVideoType.REWARDED.wireValue,
    )

    /**
     * 加载 reward video。
     *
     * - [showActivity] 为空时仅写入缓存，不 show；
     * - [showActivity] 非空时在 onRewardVideoCached 后直接 show。
     * - SDK 未就绪时按 [SDK_READY_RETRY_DELAY_MS] 间隔重试，最多 [SDK_READY_MAX_RETRY] 次。
     */
    private fun loadInternal(
        appContext: Context,
        loadType: TTAdLoadType,
        showActivity: ComponentActivity?,
        resourceType: String,
        onRewarded: (() -> Unit)?,
        onClosedWithoutReward: (() -> Unit)?,
    ) {
        // Each attempt checks consent and config again, because retries run later from the main
        // handler.
        fun runLoad(retryCount: Int) {
            // Without consent the attempt stops without posting any callback.
            if (!PrivacyConsentStore.hasAccepted.value) return
            if (!isRewardVideoEnabled(resourceType)) { onClosedWithoutReward?.let { mainHandler.post(it) }; return }
            // Claims the single load slot and resets the previous load's cacheHandled and
            // loadingAd. If a load is already running, this call returns with no callback.
            val shouldLoad = synchronized(lock) {
                if (isLoading) false else {
                    isLoading = true
                    cacheHandled = false
                    loadingAd = null
                    activeResourceType = resourceType
                    true
                }
            }
            if (!shouldLoad) return
            if (!PangleAdManager.isSdkReady()) {
                PangleAdManager.start(appContext)
                if (retryCount < SDK_READY_MAX_RETRY) {
                    // isLoading is released before each retry because runLoad claims it again.
                    // Worked case: calls with retryCount 0 to 29 each schedule a retry, and the
                    // call with retryCount 30 gives up.
                    mainHandler.postDelayed({ finishLoad(); runLoad(retryCount + 1) }, SDK_READY_RETRY_DELAY_MS)
                    return
                }
                Log.w(TAG, "load skipped, SDK not ready")
                finishLoad()
                onClosedWithoutReward?.let { mainHandler.post(it) }
                return
            }
            PangleAdManager.syncThemeStatus(appContext)
            val codeId = PangleAdManager.getRewardVideoCodeId()
            // One request id ties every tracked event of this load and its presentation together.
            // onAdClose looks for this id among the rewarded ids returned by the flush.
            val requestId = AdTracker.newRequestId()
            val adNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(appContext)
            adNative.loadRewardVideoAd(
                AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(loadType)
                    .build(),
                object : TTAdNative.RewardVideoAdListener {
                    // A failed load releases the slot and reports not rewarded to a LOAD caller; a
                    // preload passes a null callback, so nothing is posted.
                    override fun onError(code: Int, message: String?) {
                        Log.w(TAG, "load failed: code=$code msg=$message")
                        trackEvent(
                            requestId = requestId,
                            codeId = codeId,
                            event = "failed",
                            resourceType = resourceType,
                            failureCode = code.toString(),
                            failureMessage = message,
                        )
                        loadingAd = null
                        finishLoad()
                        onClosedWithoutReward?.let { mainHandler.post(it) }
                    }

                    // A null ad is handled like a load error: the slot is released and a LOAD
                    // caller is told there is no reward.
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                        if (ad == null) {
                            Log.w(TAG, "load returned null ad")
                            trackEvent(
                                requestId = requestId,
                                codeId = codeId,
                                event = "failed",
                                resourceType = resourceType,
                                failureMessage = "null ad",
                            )
                            finishLoad()
                            onClosedWithoutReward?.let { mainHandler.post(it) }
                            return
                        }
                        // The interaction listener is bound at load time, so a preloaded ad
                        // already has it when tryShow later takes it from the pool.
                        loadingAd = ad
                        bindInteractionListener(ad, appContext, requestId, codeId, resourceType)
                    }

                    // The SDK may call either cached overload. Both go through onAdCached, whose
                    // cacheHandled check lets only the first one act.
                    override fun onRewardVideoCached() {
                        val target = loadingAd ?: return
                        onAdCached(
                            ad = target,
                            appContext = appContext,
                            showActivity = showActivity,
                            resourceType = resourceType,
                            onRewarded = onRewarded,
                            onClosedWithoutReward = onClosedWithoutReward,
                            requestId = requestId,
                            codeId = codeId,
                        )
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                        // Uses the ad passed in and falls back to the one stored at load.
                        val target = ad ?: loadingAd ?: return
                        onAdCached(
                            ad = target,
                            appContext = appContext,
                            showActivity = showActivity,
                            resourceType = resourceType,
                            onRewarded = onRewarded,
                            onClosedWithoutReward = onClosedWithoutReward,
                            requestId = requestId,
                            codeId = codeId,
                        )
                    }
                },
            )
        }
        runLoad(0)
    }

    /**
     * Tracks an event under the pull_reward_video placement, with the resource payload plus any
     * extra fields.
     */
    private fun trackEvent(
        requestId: String,
        codeId: String?,
        event: String,
        resourceType: String,
        failureCode: String? = null,
        failureMessage: String? = null,
        extraPayload: Map<String, Any?> = emptyMap(),
    ) {
        AdTracker.track(
            requestId = requestId,
            event = event,
            placement = "pull_reward_video",
            codeId = codeId,
            failureCode = failureCode,
            failureMessage = failureMessage,
            payload = resourcePayload(resourceType) + extraPayload,
        )
    }

    /**
     * Routes a cached ad. A LOAD request presents it, or parks it in the pool when another ad is
     * already showing; a PRELOAD request parks it in the pool.
     */
    private fun onAdCached(
        ad: TTRewardVideoAd,
        appContext: Context,
        showActivity: ComponentActivity?,
        resourceType: String,
        onRewarded: (() -> Unit)?,
        onClosedWithoutReward: (() -> Unit)?,
        requestId: String,
        codeId: String?,
    ) {
        synchronized(lock) {
            if (cacheHandled) return
            cacheHandled = true
        }
        trackEvent(
            requestId = requestId,
            codeId = codeId,
            event = "loaded",
            resourceType = resourceType,
        )
        // Cleared once the load has produced its ad, so loadingAd does not keep a handled ad.
        loadingAd = null
        if (showActivity != null) {
            // LOAD 路径：仅在 onRewardVideoCached 里触发 show；若已有广告在
            // showing，则直接降级为 cached（让 PRELOAD 池接管）。
            synchronized(lock) {
                if (isShowing) {
                    // Another ad is already on screen, so this one is parked in the pool for its
                    // resource type instead of being shown. The LOAD request ends as not rewarded.
                    cachedAd = ad; cachedResourceType = resourceType; isCachedReady = true
                    // The slot is released in the same critical section that fills the pool, so a
                    // preload cannot find the slot free while the pool is still empty.
                    finishLoadLocked()
                    onClosedWithoutReward?.let { mainHandler.post(it) }
                    return
                }
            }
            // The load slot is released before presenting; present claims isShowing under the lock
            // on its own.
            finishLoad()
            mainHandler.post {
                // present takes non-null callbacks, so nulls are replaced with no-ops; on this
                // path the caller supplied both.
                present(showActivity, ad, resourceType, onRewarded ?: {}, onClosedWithoutReward ?: {})
            }
            return
        }
        // PRELOAD 路径：只写入池
        synchronized(lock) {
            // A preload parks its ad for its resource type. tryShow consumes it, or the next
            // preload or tryShow for a different type replaces it.
            cachedAd = ad; cachedResourceType = resourceType; isCachedReady = true
            finishLoadLocked()
        }
        Log.d(TAG, "reward video cached")
    }

    /**
     * 绑定 [com.bytedance.sdk.openadsdk.TTRewardVideoAd.setRewardAdInteractionListener]。
     *
     * - onAdClose → 已拿到 reward 时先 flush 上报，按服务端确认结果 deliverRewarded /
     *   deliverClosedWithoutReward；否则直接 deliverClosedWithoutReward
     * - onVideoError → 拒绝后续 reward 回调并结束本次展示
     * - onRewardVerify / onRewardArrived → 记录 rewardEarned 并上报
     */
    private fun bindInteractionListener(
        ad: TTRewardVideoAd,
        appContext: Context,
        requestId: String,
        codeId: String?,
        resourceType: String,
    ) {
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.d(TAG, "onAdShow")
                trackEvent(
                    requestId = requestId,
                    codeId = codeId,
                    event = "shown",
                    resourceType = resourceType,
                )
            }

            override fun onAdVideoBarClick() {
                trackEvent(
                    requestId = requestId,
                    codeId = codeId,
                    event = "clicked",
                    resourceType = resourceType,
                )
            }

            override fun onAdClose() {
                Log.d(
                    TAG,
                    "onAdClose rewardEarned=$rewardEarned rewardRejected=$rewardRejected resultDelivered=$resultDelivered",
                )
                trackEvent(
                    requestId = requestId,
                    codeId = codeId,
                    event = "dismissed",
                    resourceType = resourceType,
                    extraPayload = mapOf(
                        "reward_earned" to (rewardEarned && !rewardRejected),
                        "reward_rejected" to rewardRejected,
                    ),
                )
                // 已拿到 reward 且未被 onVideoError 拒绝 → flush 上报后按服务端结果回调
                if (rewardEarned && !rewardRejected) {
                    // The reward is granted only if the flush succeeds and its rewarded ids
                    // include this load's request id; otherwise the close counts as not rewarded.
                    AdTracker.flush { result ->
                        mainHandler.post {
                            // isShowing stays set until the flush result arrives, which keeps new
                            // presentations and preloads out in the meantime.
                            isShowing = false
                            if (result.success && result.rewardedRequestIds.contains(requestId)) {
                                deliverRewarded(appContext)
                            } else {
                                deliverClosedWithoutReward()
                            }
                            // Runs after isShowing is cleared, because preload refuses while a
                            // show is in progress.
                            preloadPullIfNeeded(appContext)
                        }
                    }
                } else {
                    // With no accepted reward the result is delivered at once, without waiting for
                    // a flush.
                    isShowing = false
                    deliverClosedWithoutReward()
                    preloadPullIfNeeded(appContext)
                }
            }

            // Delivers not rewarded immediately. A later onAdClose then finds resultDelivered set,
            // so its deliver call does nothing, but it still tracks the dismissal and may preload.
            override fun onVideoError() {
                Log.w(TAG, "onVideoError — reject subsequent reward callbacks")
                rewardRejected = true
                rewardEarned = false
                trackEvent(
                    requestId = requestId,
                    codeId = codeId,
                    event = "failed",
                    resourceType = resourceType,
                    failureMessage = "video error",
                    extraPayload = mapOf("stage" to "video"),
                )
                isShowing = false
                deliverClosedWithoutReward()
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?,
            ) {
                Log.d(
                    TAG,
                    "onRewardVerify verify=$rewardVerify amount=$rewardAmount name=$rewardName " +
                        "errorCode=$errorCode errorMsg=$errorMsg rejected=$rewardRejected",
                )
                // One reward is accepted per presentation: both callbacks check rewardEarned. For
                // example, if verify(true, 10) is followed by arrived(true), only the first tracks
                // "rewarded".
                if (!rewardRejected && !resultDelivered && rewardVerify && rewardAmount > 0 && !rewardEarned) {
                    rewardEarned = true
                    trackEvent(
                        requestId = requestId,
                        codeId = codeId,
                        event = "rewarded",
                        resourceType = resourceType,
                        extraPayload = mapOf("source" to "verify", "amount" to rewardAmount),
                    )
                    // Flushes right after tracking. onAdClose flushes again and bases the result
                    // on that flush.
                    AdTracker.flush()
                }
            }

            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?,
            ) {
                Log.d(TAG, "onRewardArrived valid=$isRewardValid type=$rewardType rejected=$rewardRejected")
                if (!rewardRejected && !resultDelivered && isRewardValid && !rewardEarned) {
                    rewardEarned = true
                    trackEvent(
                        requestId = requestId,
                        codeId = codeId,
                        event = "rewarded",
                        resourceType = resourceType,
                        extraPayload = mapOf("source" to "arrived", "type" to rewardType),
                    )
                    AdTracker.flush()
                }
            }

            // Skipping or finishing playback does not decide the result; onAdClose and
            // onVideoError do.
            override fun onSkippedVideo() {}
            override fun onVideoComplete() {}
        })
    }

    /**
     * Consumes the pending callbacks once per presentation, then refreshes balances from the
     * repository so the store reflects the reward.
     */
    private fun deliverRewarded(appContext: Context) {
        if (resultDelivered) return
        resultDelivered = true
        // Both callbacks are cleared before invoking, so neither can be reached again through the
        // pending fields.
        val cb = pendingOnRewarded
        pendingOnRewarded = null
        pendingOnClosedWithoutReward = null
        cb?.invoke()
        refreshBalances(appContext)
    }

    /**
     * Same as deliverRewarded, but without refreshing balances.
     */
    private fun deliverClosedWithoutReward() {
        if (resultDelivered) return
        resultDelivered = true
        val cb = pendingOnClosedWithoutReward
        pendingOnRewarded = null
        pendingOnClosedWithoutReward = null
        cb?.invoke()
    }

    /**
     * Starts showing an ad on the main thread. It refuses when the activity is going away, another
     * ad is showing or a free Pro session holds the slot; otherwise it resets the reward flags and
     * installs the caller's callbacks before calling the SDK.
     */
    private fun present(
        activity: Activity,
        ad: TTRewardVideoAd,
        resourceType: String,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
    ) {
        // A finishing activity gets the callback directly, without touching isShowing or the
        // reward flags.
        if (activity.isFinishing || activity.isDestroyed) { onClosedWithoutReward(); return }
        synchronized(lock) {
            if (isShowing || freeProActiveRequestId != null) {
                onClosedWithoutReward()
                return
            }
            isShowing = true
            activeResourceType = resourceType
        }
        // Reset after isShowing is claimed, so no other presentation can start between the claim
        // and the reset.
        rewardEarned = false
        rewardRejected = false
        resultDelivered = false
        pendingOnRewarded = onRewarded
        pendingOnClosedWithoutReward = onClosedWithoutReward
        try {
            ad.showRewardVideoAd(activity)
            Log.d(TAG, "showRewardVideoAd resourceType=$resourceType")
        } catch (t: Throwable) {
            Log.w(TAG, "showRewardVideoAd failed", t)
            isShowing = false
            rewardRejected = true
            deliverClosedWithoutReward()
        }
    }

    /**
     * Fetches balances in a new IO coroutine scope not tied to any lifecycle, and replaces the
     * store only on success; nothing happens if the application is not NextApplication.
     */
    private fun refreshBalances(context: Context) {
        val app = context.applicationContext as? NextApplication ?: return
        CoroutineScope(Dispatchers.IO).launch {
            app.commerceRepository.getResourceBalances().onSuccess { balances ->
                ResourceBalanceStore.replaceAll(balances)
            }
        }
    }

    /**
     * 当前资源类型为 PULL 且剩余额度不多于 1 次时，静默预加载下一条视频。
     */
    private fun preloadPullIfNeeded(context: Context) {
        // isPro is false when the application, user store or cached user is unavailable.
        val isPro = (context.applicationContext as? NextApplication)?.userStore?.cachedUser?.isPro == true
        if (activeResourceType != "PULL") return
        // For example, with 1 or 0 remaining a PULL preload starts; with 2 remaining it does not.
        if (PullQuotaGate.remaining(isPro) <= 1) {
            preload(context, "PULL")
        }
    }

    private fun finishLoad() {
        synchronized(lock) { finishLoadLocked() }
    }

    /**
     * Call directly only while already holding lock.
     */
    private fun finishLoadLocked() { isLoading = false }

    /**
     * Outcomes of a free Pro session: Rewarded after server confirmation, NotConfirmed when a
     * reward was earned but not confirmed, Dismissed when closed without a reward, and Failed
     * carrying a message.
     */
    interface FreeProOutcome {
        data object Rewarded : FreeProOutcome
        data object NotConfirmed : FreeProOutcome
        data object Dismissed : FreeProOutcome
        data class Failed(val message: String) : FreeProOutcome
    }

    /**
     * Runs one free Pro video session on the main thread. It claims freeProActiveRequestId under
     * the lock, refusing while an unlock load or show is running or another session holds the id,
     * then hands off to FreeProPresentation, which releases the id in finish.
     */
    fun showFreePro(
        activity: ComponentActivity,
        session: FreeProVideoSessionDto,
        ownerOid: String,
        isAccountCurrent: () -> Boolean,
        onComplete: (FreeProOutcome) -> Unit,
    ) {
        mainHandler.post {
            // An invalid session or missing consent fails before the id is claimed, so nothing
            // needs releasing.
            if (!session.isValid() || !PrivacyConsentStore.hasAccepted.value) {
                onComplete(FreeProOutcome.Failed("视频任务暂不可用，请稍后重试。"))
                return@post
            }
            synchronized(lock) {
                if (isLoading || isShowing || freeProActiveRequestId != null) {
                    onComplete(FreeProOutcome.Failed("另一个视频正在准备，请稍后重试。"))
                    return@post
                }
                freeProActiveRequestId = session.requestId
            }
            FreeProPresentation(activity, session, ownerOid, isAccountCurrent, onComplete).start()
        }
    }

    /**
     * State of one free Pro session, touched from main-thread posts. SDK callbacks pass through
     * dispatch, and active() stops further work once the session completes, the global id changes
     * or the account switches.
     */
    private class FreeProPresentation(
        private val activity: ComponentActivity,
        private val session: FreeProVideoSessionDto,
        private val ownerOid: String,
        private val isAccountCurrent: () -> Boolean,
        private val onComplete: (FreeProOutcome) -> Unit,
    ) {
        private var ad: TTRewardVideoAd? = null
        /**
         * cached marks that an ad has been presented, so the second cached callback is ignored;
         * earned and rejected work like the unlock flow's reward flags.
         */
        private var cached = false
        private var earned = false
        private var rejected = false
        private var completed = false
        /**
         * Fails the session if no ad has been shown within 35 s of start; onAdShow and finish
         * cancel it.
         */
        private val timeout = Runnable { fail("广告加载超时，请稍后重试。", "load_timeout") }

        fun start() {
            mainHandler.postDelayed(timeout, 35_000L)
            waitForSdk(0)
        }

        /**
         * Checked before each step. A switched account ends the session as Failed without
         * tracking; a completed or superseded session just stops.
         */
        private fun active(): Boolean {
            if (completed || freeProActiveRequestId != session.requestId) return false
            if (!isAccountCurrent()) { finish(FreeProOutcome.Failed("账号已切换，请重新进入。")); return false }
            return true
        }

        /**
         * Same retry budget as the unlock flow: attempts 0 to 29 each schedule a retry 300 ms
         * later, and attempt 30 fails with sdk_unavailable.
         */
        private fun waitForSdk(attempt: Int) {
            if (!active()) return
            if (activity.isFinishing || activity.isDestroyed) {
                fail("页面已关闭，请重新进入视频任务。", "activity_closed"); return
            }
            if (!PangleAdManager.isSdkReady()) {
                PangleAdManager.start(activity.applicationContext)
                if (attempt >= SDK_READY_MAX_RETRY) {
                    fail("广告服务暂不可用，请稍后重试。", "sdk_unavailable"); return
                }
                mainHandler.postDelayed({ waitForSdk(attempt + 1) }, SDK_READY_RETRY_DELAY_MS)
                return
            }
            PangleAdManager.syncThemeStatus(activity)
            try {
                TTAdSdk.getAdManager().createAdNative(activity.applicationContext)
                    .loadRewardVideoAd(
                        AdSlot.Builder()
                            .setCodeId(session.codeId)
                            .setAdLoadType(TTAdLoadType.LOAD)
                            .build(),
                        object : TTAdNative.RewardVideoAdListener {
                            override fun onError(code: Int, message: String?) {
                                // The SDK error code is tracked as the failure code, as a string.
                                dispatch { fail("暂时没有可用视频，请稍后重试。", code.toString()) }
                            }

                            override fun onRewardVideoAdLoad(value: TTRewardVideoAd?) {
                                // A null ad fails the session; otherwise the ad is kept for the
                                // no-argument cached callback.
                                dispatch { if (value == null) fail("广告加载失败，请稍后重试。", "empty_ad") else ad = value }
                            }

                            override fun onRewardVideoCached() {
                                dispatch { ad?.let(::present) }
                            }

                            override fun onRewardVideoCached(value: TTRewardVideoAd?) {
                                dispatch { (value ?: ad)?.let(::present) }
                            }
                        },
                    )
            } catch (_: Exception) {
                fail("广告加载失败，请稍后重试。", "load_error")
            }
        }

        /**
         * Binds the interaction listener at show time and shows the ad; the cached flag makes a
         * second cached callback return early.
         */
        private fun present(value: TTRewardVideoAd) {
            if (!active() || cached) return
            if (activity.isFinishing || activity.isDestroyed) {
                fail("页面已关闭，请重新进入视频任务。", "activity_closed"); return
            }
            cached = true
            ad = value
            track("loaded")
            value.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                // Once the ad is on screen, the load timeout no longer applies.
                override fun onAdShow() { dispatch { mainHandler.removeCallbacks(timeout); track("shown") } }
                override fun onAdVideoBarClick() { dispatch { track("clicked") } }
                override fun onVideoComplete() {}
                override fun onAdClose() {
                    dispatch {
                        track("dismissed")
                        // With a reward earned, the outcome waits for server confirmation of this
                        // session's request id. active() is checked again after the wait because
                        // the session may have been superseded or the account switched.
                        if (!earned || rejected) finish(FreeProOutcome.Dismissed)
                        else CoroutineScope(Dispatchers.Main.immediate).launch {
                            val confirmed = AdTracker.awaitRewardConfirmation(session.requestId)
                            if (active()) finish(if (confirmed) FreeProOutcome.Rewarded else FreeProOutcome.NotConfirmed)
                        }
                    }
                }
                // A video error drops any earned reward and fails the session; a later close does
                // nothing because active() is false after finish.
                override fun onVideoError() { dispatch { rejected = true; earned = false; fail("视频播放失败，本次没有增加碎片，请稍后重试。", "video_error") } }
                override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                    dispatch { if (rewardVerify && rewardAmount > 0) reward() }
                }
                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                    dispatch { if (isRewardValid) reward() }
                }
                override fun onSkippedVideo() {}
            })
            try { value.showRewardVideoAd(activity) }
            catch (_: Exception) { fail("暂时无法展示视频，请稍后重试。", "show_error") }
        }

        /**
         * Accepts the first valid reward callback; rejected blocks rewards after a video error.
         */
        private fun reward() {
            if (earned || rejected || !active()) return
            earned = true
            track("rewarded")
            AdTracker.flush()
        }

        /**
         * Events use the session's own placement, code id and resource type, plus the owner's
         * account id, and are skipped once the session is inactive.
         */
        private fun track(event: String, failureCode: String? = null) {
            if (!active()) return
            AdTracker.track(
                session.requestId,
                event,
                session.placement,
                session.codeId,
                failureCode,
                payload = mapOf(
                    "resource_type" to session.resourceType,
                    "video_type" to "rewarded",
                ),
                accountOid = ownerOid,
            )
        }

        /**
         * active() is checked again when the posted block runs, so callbacks that arrive after
         * finish do nothing.
         */
        private fun dispatch(action: () -> Unit) { mainHandler.post { if (active()) action() } }
        /**
         * Tracks before finish, because track requires active(), which finish ends.
         */
        private fun fail(message: String, code: String) {
            if (!active()) return
            track("failed", code)
            finish(FreeProOutcome.Failed(message))
        }

        /**
         * The completed flag makes this run at most once. The global id is cleared only if it
         * still matches this session.
         */
        private fun finish(result: FreeProOutcome) {
            if (completed) return
            completed = true
            mainHandler.removeCallbacks(timeout)
            ad = null
            synchronized(lock) { if (freeProActiveRequestId == session.requestId) freeProActiveRequestId = null }
            // Flushes pending events before handing the result to the caller.
            AdTracker.flush()
            onComplete(result)
        }
    }
}
