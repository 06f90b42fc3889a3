package sg.weltevio.next.ads

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.api.AdsApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.api.accountBoundClient
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.AdBatchEventItem
import sg.weltevio.next.data.model.AdEventBatchRequest

/**
 * Process-wide batched ad-telemetry emitter.
 *
 * Every ad lifecycle signal (load / show / click / dismiss / reward / skip
 * reason) is appended to an in-memory queue and reported in batches instead of
 * being thrown into logcat. The queue is persisted to SharedPreferences so a
 * process death does not lose pending events.
 *
 * Flush triggers: queue size >= 20, a 15s timer, explicit [flush] / [flushAndWait]
 * calls, and the 10s awaitRewardConfirmation poll.
 *
 * A failed or non-success batch keeps the queue intact for retry; failures are
 * logged and never thrown to the caller.
 *
 * [track] is safe to call before init().
 */
object AdTracker {

    private const val TAG = "AdTracker"

    private const val FLUSH_THRESHOLD   = 20
    private const val MAX_QUEUE_SIZE    = 200
    private const val FLUSH_INTERVAL_MS = 15_000L
    private const val MAX_BATCH_SIZE    = 50

    private const val PREFS_NAME         = "ad_tracker_prefs"
    private const val KEY_QUEUE_JSON     = "queue_json"
    private const val KEY_GATE_SKIPS_JSON = "gate_skips_json"

    const val EVENT_LOADED    = "loaded"
    const val EVENT_SHOWN     = "shown"
    const val EVENT_CLICKED   = "clicked"
    const val EVENT_DISMISSED = "dismissed"
    const val EVENT_REWARDED  = "rewarded"
    const val EVENT_FAILED    = "failed"

    const val PLACEMENT_SPLASH = "splash"
    const val PLACEMENT_INTERSTITIAL_EXIT_CHAT = "interstitial_exit_chat"
    const val PLACEMENT_INTERSTITIAL_EXIT_ECHO = "interstitial_exit_echo"
    const val PLACEMENT_INTERSTITIAL = "interstitial_exit_pull"
    const val PLACEMENT_REWARD_VIDEO = "pull_reward_video"

    data class FlushResult(
        val success: Boolean,
        val rewardedRequestIds: Set<String> = emptySet()
    )

    /**
     * One queued telemetry event, persisted as JSON.
     */
    private data class PendingAdEvent(
        @SerializedName("request_id")      val requestId: String,
        val event: String,
        val placement: String? = null,
        @SerializedName("code_id")         val codeId: String? = null,
        val ts: Long = System.currentTimeMillis(),
        @SerializedName("failure_code")    val failureCode: String? = null,
        @SerializedName("failure_message") val failureMessage: String? = null,
        val payload: Map<String, Any?>? = null,
        /** Account the event belongs to (guest/user oid). null = current session. */
        val accountOid: String? = null
    )

    private var adsApi: AdsApi? = null
    /** Service whose client is bound to the user store's account; used for batches
     *  that contain account-pinned events. */
    private var accountBoundAdsApi: AdsApi? = null
    private var userStore: UserStore? = null
    private var scope: CoroutineScope? = null
    private var prefs: SharedPreferences? = null

    private val gson = Gson()
    private val lock = Any()
    private val queue = ArrayDeque<PendingAdEvent>()
    /**
     * Capped at 500 ids in doFlush.
     */
    private val confirmedRewards = mutableSetOf<String>()
    /**
     * Maps placement to reason to count, cleared per placement when that placement's next event is
     * tracked.
     */
    private val gateSkips = mutableMapOf<String, MutableMap<String, Int>>()
    // Serializes flushes so concurrent triggers can't POST the same batch twice.
    private val flushMutex = Mutex()

    /**
     * One-time setup. Wires the API + scope, restores any persisted events from
     * a previous process, and starts the flush timer.
     */
    fun init(
        context: Context,
        adsApi: AdsApi,
        userStore: UserStore,
        scope: CoroutineScope
    ) {
        this.adsApi = adsApi
        this.userStore = userStore
        this.accountBoundAdsApi = Retrofit.Builder()
            .baseUrl(NetworkModule.BASE_URL)
            .client(accountBoundClient(userStore))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AdsApi::class.java)
        this.scope = scope
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        restorePersisted()
        scope.launch {
            while (true) {
                // The first timed flush happens one interval after init, and the loop runs for the
                // scope's lifetime.
                delay(FLUSH_INTERVAL_MS)
                flushInternal()
            }
        }
    }

    /** 26-char ULID-ish correlation id: 10-char Crockford base32 timestamp + 16 random. */
    fun newRequestId(): String {
        // Crockford base32 drops I, L, O and U, so each of the 32 symbols encodes exactly 5 bits.
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val sb = StringBuilder(26)
        var ts = System.currentTimeMillis()
        val timePart = CharArray(10)
        // Fills from the right, 5 bits per char, so the 10 chars cover the low 50 bits of the
        // millis. Ids made later sort later as plain strings. Example: ts = 33 gives "0000000011".
        for (i in 9 downTo 0) {
            timePart[i] = alphabet[(ts and 0x1F).toInt()]
            ts = ts shr 5
        }
        sb.append(timePart)
        // 16 random chars add 80 bits, so ids from the same millisecond still differ.
        repeat(16) { sb.append(alphabet[Random.nextInt(alphabet.length)]) }
        return sb.toString()
    }

    fun track(
        requestId: String,
        event: String,
        placement: String? = null,
        codeId: String? = null,
        failureCode: String? = null,
        failureMessage: String? = null,
        payload: Map<String, Any?> = emptyMap(),
        /** The account (guest/user oid) this event belongs to; such events are only
         *  flushed while that account's session is current. null = current. */
        accountOid: String? = null
    ) {
        val shouldFlush = synchronized(lock) {
            // One-shot drain of gate-skip counts for this placement onto this event.
            val merged: MutableMap<String, Any?> = payload.toMutableMap()
            if (placement != null) {
                // remove() makes the drain one-shot, so counts attach to exactly one event. An
                // empty count map is not attached.
                val skips = gateSkips.remove(placement)?.takeIf { it.isNotEmpty() }
                if (skips != null) merged["gate_skips"] = skips
            }
            // An empty payload becomes null, so Gson omits the field from the JSON.
            val enriched: Map<String, Any?>? = if (merged.isEmpty()) null else merged

            queue.addLast(
                PendingAdEvent(
                    requestId = requestId, event = event, placement = placement,
                    codeId = codeId,
                    failureCode = failureCode, failureMessage = failureMessage,
                    payload = enriched, accountOid = accountOid
                )
            )
            // Evicts the oldest events first; with 201 queued, the earliest one is dropped before
            // persisting.
            while (queue.size > MAX_QUEUE_SIZE) queue.removeFirst()
            persistLocked()
            // The threshold is read under the lock, but flush() runs outside it so the lock is
            // never held across the launch.
            queue.size >= FLUSH_THRESHOLD
        }
        if (shouldFlush) flush()
    }

    /** Record a pre-show gate skip reason to the dimension counter, later attached
     *  to the next event for [placement]. */
    fun recordGateSkip(placement: String, reason: String) {
        synchronized(lock) {
            val counts = gateSkips.getOrPut(placement) { mutableMapOf() }
            counts[reason] = (counts[reason] ?: 0) + 1
            persistLocked()
        }
    }

    /** Flush current events in background. [onComplete] is invoked with the result. */
    fun flush(onComplete: ((FlushResult) -> Unit)? = null) {
        // Before init() there is no scope, so the callback gets a failure at once and nothing is
        // launched.
        val s = scope ?: run { onComplete?.invoke(FlushResult(false)); return }
        s.launch {
            val result = flushInternal()
            onComplete?.invoke(result)
        }
    }

    /** Attempt to flush all events now and wait for the result. */
    suspend fun flushAndWait(): FlushResult = flushInternal()

    /**
     * Before- and after-calls pattern for rewarded confirmation:
     * 1. Early-out if [requestId] is already confirmed.
     * 2. Force a flush to ensure the client's final state reaches the server.
     * 3. Poll every 500ms for confirmation for up to 10s.
     * 4. Return false if the server does not report the reward in time.
     */
    suspend fun awaitRewardConfirmation(requestId: String): Boolean {
        // The 10s budget includes the time spent inside flushInternal, and a timeout maps to
        // false.
        val result = withTimeoutOrNull(10_000L) {
            // Early out: maybe it was confirmed by a previous flush.
            if (synchronized(lock) { confirmedRewards.contains(requestId) }) {
                return@withTimeoutOrNull true
            }

            // Force a flush now. Without consent or a session,
            // flushInternal returns without hitting the network.
            flushInternal()

            while (true) {
                if (synchronized(lock) { confirmedRewards.contains(requestId) }) {
                    return@withTimeoutOrNull true
                }
                delay(500)
                // Check again just before looping to minimize window on success.
                if (synchronized(lock) { confirmedRewards.contains(requestId) }) {
                    return@withTimeoutOrNull true
                }
                flushInternal()
            }
            // The while has no value, so this unreachable false keeps the lambda's type Boolean.
            @Suppress("UNREACHABLE_CODE")
            false
        }
        return result ?: false
    }

    // ── Flush ─────────────────────────────────────────────────────────────────

    private suspend fun flushInternal(): FlushResult = flushMutex.withLock { doFlush() }

    /**
     * Must only run under flushMutex, because it reads and removes queue items across suspension
     * points.
     */
    private suspend fun doFlush(): FlushResult {
        // Fail-closed: do not report ad telemetry before the privacy policy is accepted.
        if (!PrivacyConsentStore.hasAccepted.value) return FlushResult(false)
        val api = adsApi ?: return FlushResult(false)
        // Capture the session once. A logout/user switch invalidates the whole flush;
        // the remaining events stay in the queue to be flushed for the right account.
        val session = userStore?.session?.first() ?: return FlushResult(false)
        // Rewarded ids collected across batches, reported with a failed result.
        val rewarded = mutableSetOf<String>()
        // Drains up to MAX_BATCH_SIZE events per pass until nothing eligible is left; 200 eligible
        // events take 4 passes.
        while (true) {
            // Re-check the account before each batch: a logout/switch between drains
            // must stop here rather than authenticate the next batch with the new token.
            if (userStore?.session?.first() != session) return FlushResult(false)

            // Only events without an account or pinned to the current session's
            // account are eligible; other accounts' events stay queued. The
            // queue.removeAll below removes an arbitrary subset, not a prefix.
            val batch: List<PendingAdEvent> = synchronized(lock) {
                // filter keeps queue order, so the oldest eligible events go first.
                queue.filter { it.accountOid == null || it.accountOid == session.userOid }.take(MAX_BATCH_SIZE)
            }
            // On success this returns every remembered confirmed id (up to 500), not only the ones
            // from this flush.
            if (batch.isEmpty()) return FlushResult(
                success = true, rewardedRequestIds = synchronized(lock) { confirmedRewards.toSet() }
            )
            // Send an account-pinned batch with the bound service; an own-session
            // batch with the regular service.
            val pinned = batch.any { it.accountOid != null }
            // Falls back to the regular service if the bound one is null.
            val service = (if (pinned) accountBoundAdsApi else null) ?: api

            val resp = try {
                val wire = batch.map { e ->
                    AdBatchEventItem(
                        requestId = e.requestId, event = e.event, placement = e.placement,
                        codeId = e.codeId, ts = e.ts, failureCode = e.failureCode,
                        failureMessage = e.failureMessage, payload = e.payload
                    )
                }
                service.reportAdEvents(
                    AdEventBatchRequest(wire),
                    // An account-pinned batch carries the captured session; an own-session batch passes null.
                    if (pinned) session else null
                )
            } catch (t: Throwable) {
                // Rethrown so cancellation of the scope or the timeout still propagates instead of
                // being logged as a send failure.
                if (t is CancellationException) throw t
                Log.w(TAG, "flush failed, will retry later", t)
                // The queue is left untouched, so the whole batch is sent again on the next
                // trigger.
                return FlushResult(false, rewarded)
            }
            // If the session changed during the request, the response is discarded and the batch
            // stays queued.
            if (userStore?.session?.first() != session) return FlushResult(false)
            if (resp.code != 0 || resp.data.error != 0) return FlushResult(false, rewarded)
            // A partial accept is only logged; the whole batch is still removed below.
            if (resp.data.accepted != batch.size) {
                Log.w(TAG, "server accepted ${resp.data.accepted}/${batch.size} ad events")
            }

            // Collect this batch's rewarded ids.
            rewarded += resp.data.rewardedRequestIds

            synchronized(lock) {
                confirmedRewards.addAll(resp.data.rewardedRequestIds)
                // Memory cap: keep only the 500 most recent IDs.
                while (confirmedRewards.size > 500) {
                    // mutableSetOf keeps insertion order, so first() is the oldest confirmed id.
                    confirmedRewards.remove(confirmedRewards.first())
                }
                // Remove an arbitrary subset; events not in this batch are untouched.
                queue.removeAll(batch.toSet())
                // The queue is persisted only after removal, so a crash before this point resends
                // the batch rather than losing it.
                persistLocked()
            }
            Log.d(TAG, "flushed ${batch.size} ad events")
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private fun restorePersisted() {
        val p = prefs ?: return
        try {
            // Any parse failure is caught below. A failure in the queue JSON also skips restoring
            // the gate skips.
            val qJson = p.getString(KEY_QUEUE_JSON, null)
            if (qJson != null) {
                val t = object : TypeToken<List<PendingAdEvent>>() {}.type
                val restored: List<PendingAdEvent>? = gson.fromJson(qJson, t)
                synchronized(lock) {
                    // The persisted list goes ahead of any events tracked before init(),
                    // so the two are merged in order.
                    restored?.let { queue.addAll(0, it) }
                }
            }
            val gsJson = p.getString(KEY_GATE_SKIPS_JSON, null)
            if (gsJson != null) {
                val t = object : TypeToken<Map<String, Map<String, Int>>>() {}.type
                val restored: Map<String, MutableMap<String, Int>>? = gson.fromJson(gsJson, t)
                synchronized(lock) {
                    gateSkips.clear()
                    restored?.let { gateSkips.putAll(it) }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "failed to restore persisted ad events", t)
        }
    }

    /**
     * The caller must hold lock, since this reads queue and gateSkips directly.
     */
    private fun persistLocked() {
        val p = prefs ?: return
        val editor = p.edit()
        // Every call rewrites the full queue and all skip counts; toList takes a snapshot for
        // Gson.
        editor.putString(KEY_QUEUE_JSON, gson.toJson(queue.toList()))
        editor.putString(KEY_GATE_SKIPS_JSON, gson.toJson(gateSkips))
        // apply() writes asynchronously, so the persisted copy can trail memory briefly.
        editor.apply()
    }
}
