package sg.weltevio.next.data.repository

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import sg.weltevio.next.data.api.AdsApi
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.model.AdsConfigResponse
import sg.weltevio.next.domain.model.AdPlacementsConfig

/**
 * Fetches the ads placement config and mirrors the result into [AdConfigStore].
 */
class AdConfigRepository(
    private val api: AdsApi,
    // Monotonic clock (elapsed ms), defaulting to the device's elapsed-realtime clock.
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {

    /** The latest config held in [AdConfigStore]. */
    val currentConfig: AdPlacementsConfig get() = AdConfigStore.current

    // Stamped only by successful fetches (see [fetch]), so a failed attempt doesn't delay the
    // next [refreshIfStale].
    @Volatile private var lastSuccessAtMs: Long? = null

    /** Single-flight guard: one refresh at a time, so concurrent callers never overlap. */
    private val inFlight = AtomicInteger(0)

    /**
     * Forces a fetch regardless of freshness. On success it updates [AdConfigStore] and returns the
     * parsed [AdPlacementsConfig]; on failure it leaves the stored values in place and returns a
     * [Result.failure] carrying the error.
     */
    suspend fun refresh(): Result<AdPlacementsConfig> {
        // Unconditional increment, so a forced refresh always runs. While it runs, the
        // compareAndSet in refreshIfStale fails and stale checks skip.
        inFlight.incrementAndGet()
        try {
            return fetch()
        } finally {
            inFlight.decrementAndGet()
        }
    }

    /**
     * Fetches only if the config is older than [minIntervalMs] (default [STALE_AFTER_MS]) and no
     * refresh is already running. Returns `null` without touching the network when it would be
     * redundant — the caller keeps using whatever is in [AdConfigStore]. On an error the failure
     * result is returned and the stored values are left intact.
     */
    suspend fun refreshIfStale(minIntervalMs: Long = STALE_AFTER_MS): Result<AdPlacementsConfig>? {
        val last = lastSuccessAtMs
        // Example: last success at 10_000 ms and clock at 50_000 ms gives 40_000 < 60_000, so no
        // fetch.
        if (last != null && clock() - last < minIntervalMs) return null // still fresh: skip
        // Claims the guard only when the counter is 0. The finally below releases it.
        if (!inFlight.compareAndSet(0, 1)) return null              // another refresh running
        try {
            return fetch()
        } finally {
            inFlight.decrementAndGet()
        }
    }

    /** The shared fetch+persist step. Stamps the TTL only on success so failures self-retry. */
    private suspend fun fetch(): Result<AdPlacementsConfig> {
        return try {
            val response = api.getAdsConfig()
            val config = response.data?.placements
            if (response.code == 0 && response.data!!.error == 0 && config != null) {
                AdConfigStore.update(config)
                // Stamped only after the store update, so a failed response or exception keeps the
                // old stamp and the next stale check retries.
                lastSuccessAtMs = clock()
                Result.success(AdConfigStore.current)
            } else {
                // The nested message takes precedence over the top-level one.
                val message = response.data?.msg ?: response.msg
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, so it is handed here before
            // becoming a failure result.
            e.rethrowIfCancellation()
            // Log the failure; the stored ad config still applies.
            Log.w("AdConfigRepository", "refresh ads config failed", e)
            Result.failure(e)
        }
    }

    companion object {
        /** Default freshness window for [refreshIfStale] (one minute). */
        const val STALE_AFTER_MS: Long = 60_000L
    }
}
