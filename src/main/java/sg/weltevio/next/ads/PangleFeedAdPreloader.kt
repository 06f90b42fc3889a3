/*
 * Keeps an in-memory cache of rendered Pangle express feed and banner ads, keyed by request id, so
 * a screen can take a ready ad view instead of loading one on demand. preload and the refill paths
 * add requests to a priority queue under one lock. pumpQueue, on the main thread, starts at most
 * two loads; startLoad fetches one ad and renderAndCache renders it and stores it. Every load
 * outcome must pass through finishLoad or finishLoadLocked so the active-load count falls and the
 * queue moves. pruneLocked runs at each entry point to expire and evict cached ads.
 */
package sg.weltevio.next.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import sg.weltevio.next.domain.model.AdDecision

object PangleFeedAdPreloader {

    private const val TAG = "PangleFeedAdPreloader"
    /**
     * Counted by activeLoads; pumpQueue starts no new load while this many are in flight.
     */
    private const val MAX_CONCURRENT_LOADS = 2
    /**
     * Past this size pruneLocked evicts the lowest-priority cached ads until the cache fits again.
     */
    private const val MAX_CACHE_SIZE = 48
    /**
     * 55 minutes, that is 3,300,000 ms; a cached ad older than this is destroyed at the next
     * prune.
     */
    private const val CACHE_TTL_MS = 55 * 60 * 1000L
    private const val BANNER_SLIDE_INTERVAL_MS = 30_000
    /**
     * Together with SDK_READY_MAX_RETRY this waits about 30 × 300 ms = 9 s for the SDK before a
     * request is dropped.
     */
    private const val SDK_READY_RETRY_DELAY_MS = 300L
    private const val SDK_READY_MAX_RETRY = 30

    // 优先级常量：数字越大越紧急
    const val PRIORITY_HOME = 0
    /**
     * pumpQueue starts the highest priority first, and pruneLocked evicts the lowest priority
     * first.
     */
    const val PRIORITY_DETAIL = 100
    const val PRIORITY_DETAIL_NEARBY = 1_000
    const val PRIORITY_IMMEDIATE = 2_000

    /**
     * Holds everything needed to start or restart one load. sequence breaks priority ties, and
     * retryCount counts waits for SDK readiness.
     */
    private data class PreloadRequest(
        val appContext: Context,
        val requestId: String,
        val codeId: String,
        val adType: String,
        val bannerAspectRatio: Float,
        val feedWidthDp: Float,
        val priority: Int,
        val sequence: Long,
        val retryCount: Int = 0
    )

    /**
     * A rendered ad and its view. SDK interaction events are forwarded to whichever callbacks a
     * screen bound. priority and sequence are copied from the request for use in eviction.
     */
    class PreloadedFeedAd(
        val requestId: String,
        val codeId: String,
        val ad: TTNativeExpressAd,
        val view: View,
        val priority: Int,
        val sequence: Long,
        val createdAtMs: Long
    ) {
        /**
         * Volatile so that callbacks bound on one thread are seen by SDK listener calls on
         * another.
         */
        @Volatile
        private var onShown: (() -> Unit)? = null

        @Volatile
        private var onDismissed: (() -> Unit)? = null

        @Volatile
        private var onClicked: (() -> Unit)? = null

        /**
         * Makes onShown fire at most once per instance. It is never reset, so a show reported
         * before bind is not replayed to callbacks bound later.
         */
        @Volatile
        private var shownReported = false

        /**
         * Replaces any earlier callbacks; a later bind silently takes over from the previous one.
         */
        fun bind(onShown: () -> Unit, onDismissed: () -> Unit, onClicked: () -> Unit = {}) {
            this.onShown = onShown
            this.onDismissed = onDismissed
            this.onClicked = onClicked
        }

        /** 仅清除回调引用，不销毁广告资源 */
        fun clearCallbacks() {
            onShown = null
            onDismissed = null
            this.onClicked = null
        }

        internal fun notifyShown() {
            if (!shownReported) {
                shownReported = true
                onShown?.invoke()
            }
        }

        internal fun notifyDismissed() {
            onDismissed?.invoke()
        }

        internal fun notifyClicked() {
            onClicked?.invoke()
        }

        /**
         * Callbacks are cleared first so no late SDK event reaches a screen after the ad is
         * released.
         */
        internal fun destroy() {
            clearCallbacks()
            ad.destroy()
        }
    }

    /**
     * Guards every map, set and counter below; methods ending in Locked expect the caller to hold
     * it.
     */
    private val lock = Any()
    private val cache = LinkedHashMap<String, PreloadedFeedAd>()
    /**
     * At most one waiting request per id, because a request id is the key.
     */
    private val queuedRequests = LinkedHashMap<String, PreloadRequest>()
    /**
     * The last request seen for each id, kept after loading so refreshExpired and take can queue
     * it again; entries are removed only when a still-cached ad is dismissed.
     */
    private val knownRequests = LinkedHashMap<String, PreloadRequest>()
    /**
     * activeLoads is decremented only when an id is actually removed from this set.
     */
    private val loadingRequestIds = mutableSetOf<String>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var activeLoads = 0
    private var nextSequence = 0L

    fun preload(
        context: Context,
        adDecision: AdDecision?,
        feedWidthDp: Float,
        isPro: Boolean,
        priority: Int = PRIORITY_HOME,
        forceRefresh: Boolean = false
    ) {
        // Returns silently when the decision or its ids are missing, when the ad should not show,
        // or for Pro users.
        val decision = adDecision ?: return
        val requestId = decision.requestId ?: return
        val codeId = decision.codeId ?: return
        if (!decision.shouldShow || isPro) return
        val appContext = context.applicationContext
        synchronized(lock) {
            pruneLocked()
            // An in-flight load for the same id is not cancelled, and it still blocks re-queuing
            // below.
            if (forceRefresh) {
                cache.remove(requestId)?.destroy()
            }
            val cached = cache[requestId]
            // A cached ad with a different code id does not stop a new load; renderAndCache
            // destroys it when the replacement arrives.
            if (cached?.codeId == codeId) {
                return
            }
            if (loadingRequestIds.contains(requestId)) {
                return
            }
            // A repeat preload of a queued id merges. Priority takes the maximum, so queued at 100
            // and preloaded at 0 stays 100. The original sequence keeps its place among equals,
            // and other fields take the new values.
            val existing = queuedRequests[requestId]
            val normalized = PreloadRequest(
                appContext = appContext,
                requestId = requestId,
                codeId = codeId,
                adType = decision.adType,
                bannerAspectRatio = decision.resolvedBannerAspectRatio,
                feedWidthDp = feedWidthDp,
                priority = maxOf(priority, existing?.priority ?: Int.MIN_VALUE),
                sequence = existing?.sequence ?: nextSequence++
            )
            queuedRequests[requestId] = normalized
            knownRequests[requestId] = normalized
        }
        pumpQueue()
    }

    /**
     * Re-queues at home priority each known request that has no cached ad, no running load and no
     * queue entry, such as one expired by TTL or one that failed to load.
     */
    fun refreshExpired() {
        val targets = synchronized(lock) {
            pruneLocked()
            knownRequests.values.filter {
                cache[it.requestId] == null && it.requestId !in loadingRequestIds && !queuedRequests.containsKey(it.requestId)
            }.toList()
        }
        // enqueueRequest checks again under the lock, so a request queued between the two lock
        // sections is not duplicated.
        targets.forEach {
            enqueueRequest(
                it.copy(
                    priority = PRIORITY_HOME,
                    sequence = nextSequence()
                )
            )
        }
    }

    /**
     * Blank or null ids give null. A code id mismatch destroys the cached ad and returns null
     * without a refill.
     */
    fun take(requestId: String?, codeId: String?): PreloadedFeedAd? {
        val normalizedRequestId = requestId?.takeIf { it.isNotBlank() } ?: return null
        val normalizedCodeId = codeId?.takeIf { it.isNotBlank() } ?: return null
        val (readyAd, refill) = synchronized(lock) {
            pruneLocked()
            val cached = cache.remove(normalizedRequestId) ?: return null
            if (cached.codeId != normalizedCodeId) {
                cached.destroy()
                return null
            }
            // Once removed from the cache, pruning no longer destroys the ad, and onAdDismiss only
            // forwards the dismissal to the bound callback.
            cached to knownRequests[normalizedRequestId]?.copy(
                priority = PRIORITY_HOME,
                sequence = nextSequence++
            )
        }
        refill?.let { request ->
            enqueueRequest(request)
        }
        return readyAd
    }

    /**
     * Skips the request if any cache entry exists for the id, whatever its code id. preload, by
     * contrast, reloads when the code id differs.
     */
    private fun enqueueRequest(request: PreloadRequest) {
        synchronized(lock) {
            pruneLocked()
            if (cache.containsKey(request.requestId) || loadingRequestIds.contains(request.requestId) || queuedRequests.containsKey(request.requestId)) {
                return
            }
            queuedRequests[request.requestId] = request
            knownRequests[request.requestId] = request
        }
        pumpQueue()
    }

    /**
     * Takes the lock for callers outside it; code already holding the lock increments the field
     * directly.
     */
    private fun nextSequence(): Long = synchronized(lock) { nextSequence++ }

    private fun pumpQueue() {
        // Starting happens in a main-thread message, so pumps requested from any thread run one
        // after another here.
        mainHandler.post {
            val starters = ArrayList<PreloadRequest>()
            synchronized(lock) {
                pruneLocked()
                while (activeLoads < MAX_CONCURRENT_LOADS && queuedRequests.isNotEmpty()) {
                    // Highest priority wins, then the smallest sequence: among two requests at
                    // priority 100 with sequences 3 and 7, 3 starts first.
                    val next = queuedRequests.values.maxWithOrNull(
                        compareBy<PreloadRequest> { it.priority }.thenByDescending { it.sequence }
                    ) ?: return@synchronized
                    queuedRequests.remove(next.requestId)
                    // Entries that are already cached with the same code id or already loading are
                    // dropped rather than started.
                    if (cache[next.requestId]?.codeId == next.codeId || next.requestId in loadingRequestIds) continue
                    loadingRequestIds.add(next.requestId)
                    activeLoads++
                    starters.add(next)
                }
            }
            // Loads start after the lock is released, so SDK calls never run while it is held.
            starters.forEach { request ->
                startLoad(request)
            }
        }
    }

    private fun startLoad(request: PreloadRequest) {
        val appContext = request.appContext
        val requestId = request.requestId
        val codeId = request.codeId

        // While the SDK is not ready, the slot stays busy during the delay. Afterwards it is freed
        // and the request is re-queued with a new sequence, so it falls behind older requests of
        // equal priority.
        if (!PangleAdManager.isSdkReady()) {
            PangleAdManager.start(appContext)
            // A dropped request stays in knownRequests, so refreshExpired can queue it again
            // later.
            if (request.retryCount >= SDK_READY_MAX_RETRY) {
                Log.w(TAG, "preload skipped, SDK not ready: requestId=$requestId")
                finishLoad(requestId)
                return
            }
            mainHandler.postDelayed(
                {
                    finishLoad(requestId)
                    enqueueRequest(
                        request.copy(
                            sequence = nextSequence(),
                            retryCount = request.retryCount + 1
                        )
                    )
                },
                SDK_READY_RETRY_DELAY_MS
            )
            return
        }

        PangleAdManager.syncThemeStatus(appContext)
        val isBanner = request.adType == "banner"
        val adNative = TTAdSdk.getAdManager().createAdNative(appContext)
        // Banner height is width divided by aspect ratio, so 360 dp at ratio 6.4 gives 56.25 dp;
        // other ad types pass a height of 0.
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(1)
            .setExpressViewAcceptedSize(
                request.feedWidthDp,
                if (isBanner) {
                    (request.feedWidthDp / request.bannerAspectRatio)
                } else {
                    0f
                }
            )
            .setAdLoadType(TTAdLoadType.LOAD)
            .build()
        // Only the first returned ad is used; a null or empty list ends the load without caching
        // anything.
        fun handleLoadedAd(ad: TTNativeExpressAd?) {
            val nativeAd = ad ?: run {
                Log.w(TAG, "preload returned empty ad: requestId=$requestId")
                finishLoad(requestId)
                return
            }
            if (isBanner) {
                nativeAd.setSlideIntervalTime(BANNER_SLIDE_INTERVAL_MS)
            }
            renderAndCache(request, nativeAd)
        }

        val listener = object : TTAdNative.NativeExpressAdListener {
            // The failure is tracked with stage "preload" and the slot is freed so the queue
            // continues.
            override fun onError(code: Int, message: String?) {
                Log.w(TAG, "preload failed: requestId=$requestId code=$code msg=$message")
                AdTracker.track(
                    requestId = requestId,
                    event = "failed",
                    codeId = codeId,
                    failureCode = code.toString(),
                    failureMessage = message,
                    payload = mapOf("stage" to "preload")
                )
                finishLoad(requestId)
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                handleLoadedAd(ads?.firstOrNull())
            }
        }

        if (isBanner) {
            // The banner loader is marked deprecated, so its warning is suppressed here.
            @Suppress("DEPRECATION")
            adNative.loadBannerExpressAd(adSlot, listener)
        } else {
            adNative.loadNativeExpressAd(adSlot, listener)
        }
    }

    /**
     * The slot stays counted as active until rendering reports success or failure. preloadedAd is
     * null until success, so events arriving earlier are ignored.
     */
    private fun renderAndCache(request: PreloadRequest, ad: TTNativeExpressAd) {
        var preloadedAd: PreloadedFeedAd? = null
        ad.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) {
                preloadedAd?.notifyClicked()
            }

            override fun onAdShow(view: View?, type: Int) {
                preloadedAd?.notifyShown()
            }

            // If the ad is still cached, it is removed together with its known request and
            // destroyed, so refreshExpired will not reload it. If a screen has taken it, only the
            // dismiss callback runs.
            override fun onAdDismiss() {
                Log.d(TAG, "SDK onAdDismiss: requestId=${request.requestId}")
                val current = preloadedAd ?: return
                val shouldDestroy = synchronized(lock) {
                    if (cache[request.requestId] === current) {
                        cache.remove(request.requestId)
                        knownRequests.remove(request.requestId)
                        true
                    } else {
                        false
                    }
                }
                if (shouldDestroy) {
                    current.destroy()
                } else {
                    current.notifyDismissed()
                }
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.w(TAG, "preload render failed: requestId=${request.requestId} code=$code msg=$msg")
                AdTracker.track(
                    requestId = request.requestId,
                    event = "failed",
                    codeId = request.codeId,
                    failureCode = code.toString(),
                    failureMessage = msg,
                    payload = mapOf("stage" to "preload_render")
                )
                // On render failure no PreloadedFeedAd exists, so the raw ad is destroyed directly
                // and the slot is freed.
                ad.destroy()
                finishLoad(request.requestId)
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                if (view == null) {
                    Log.w(TAG, "preload render returned null view: requestId=${request.requestId}")
                    ad.destroy()
                    finishLoad(request.requestId)
                    return
                }
                val readyAd = PreloadedFeedAd(
                    requestId = request.requestId,
                    codeId = request.codeId,
                    ad = ad,
                    view = view,
                    priority = request.priority,
                    sequence = request.sequence,
                    createdAtMs = System.currentTimeMillis()
                )
                preloadedAd = readyAd
                synchronized(lock) {
                    // Any older ad cached under this id, for example one with another code id, is
                    // destroyed before replacement.
                    cache[request.requestId]?.destroy()
                    cache[request.requestId] = readyAd
                    // Stored at home priority with retries reset so later refills start fresh,
                    // while the cached ad keeps the request's original priority for eviction.
                    knownRequests[request.requestId] = request.copy(
                        priority = PRIORITY_HOME,
                        retryCount = 0
                    )
                    finishLoadLocked(request.requestId)
                    // Pruning after insertion enforces the size cap, and it may evict the new ad
                    // itself if it ranks lowest.
                    pruneLocked()
                }
                Log.d(TAG, "preload render success: requestId=${request.requestId} codeId=${request.codeId}")
                // finishLoadLocked does not pump, so the freed slot is refilled here after the
                // lock is released.
                pumpQueue()
            }
        })
        ad.render()
    }

    private fun finishLoad(requestId: String) {
        synchronized(lock) {
            finishLoadLocked(requestId)
        }
        pumpQueue()
    }

    /**
     * Decrements only when the id was loading, so a repeated finish does not decrement twice, and
     * the count never drops below zero.
     */
    private fun finishLoadLocked(requestId: String) {
        if (loadingRequestIds.remove(requestId)) {
            activeLoads = (activeLoads - 1).coerceAtLeast(0)
        }
    }

    /**
     * Eviction takes the lowest priority and, among ties, the largest sequence. Given (0, seq 5),
     * (0, seq 9) and (100, seq 1), the entry (0, seq 9) goes first.
     */
    private fun pruneLocked() {
        val now = System.currentTimeMillis()
        val expired = cache.filterValues { now - it.createdAtMs > CACHE_TTL_MS }.keys.toList()
        expired.forEach { key ->
            cache.remove(key)?.destroy()
        }
        while (cache.size > MAX_CACHE_SIZE) {
            val evictCandidate = cache.entries.minWithOrNull(
                compareBy<MutableMap.MutableEntry<String, PreloadedFeedAd>> { it.value.priority }
                    .thenByDescending { it.value.sequence }
            ) ?: return
            cache.remove(evictCandidate.key)?.destroy()
        }
    }
}
