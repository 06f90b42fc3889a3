/*
 * Keeps one server-sent event stream open to the stream endpoint while a caller wants it, and
 * turns each non-ping JSON message into an SSEEvent on a shared flow. connect() and disconnect()
 * set desiredConnected. startConnectionAttempt reads the auth token, opens the stream and starts a
 * watchdog. The listener's close and failure callbacks, the watchdog and setup errors all lead to
 * scheduleReconnect, which retries after a growing delay. State is shared between the OkHttp
 * listener thread and IO coroutines through volatile fields, and every reconnect path checks
 * desiredConnected first.
 */
package sg.weltevio.next.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserStore

class SSEManager(
    private val userStore: UserStore
) {
    companion object {
        private const val TAG = "SSE"
        /**
         * A stream that has delivered something and then stays silent longer than this is treated
         * as dead. The watchdog checks only every WATCHDOG_CHECK_INTERVAL_MS, so noticing it can
         * take up to about 50 seconds.
         */
        private const val WATCHDOG_TIMEOUT_MS = 45_000L
        private const val WATCHDOG_CHECK_INTERVAL_MS = 5_000L
    }

    /**
     * Created with no replay and no buffer, so an event reaches only the collectors subscribed
     * when it is emitted.
     */
    private val _events = MutableSharedFlow<SSEEvent>()
    val events: SharedFlow<SSEEvent> = _events.asSharedFlow()

    // Use a dedicated scope for the Manager to ensure it can launch and cancel async tasks reliably
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * A read timeout of zero disables it, because the stream stays open indefinitely; idle gaps
     * are left to the watchdog.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    @Volatile private var eventSource: EventSource? = null
    @Volatile private var connectionJob: Job? = null
    @Volatile private var reconnectJob: Job? = null
    @Volatile private var watchdogJob: Job? = null
    // Tracks whether the caller wants an active connection. Reconnects are driven
    // by onClosed/onFailure callbacks that fire on a different thread, so this flag
    // ensures we don't reconnect after an explicit disconnect().
    @Volatile private var desiredConnected = false
    // Guards against spawning duplicate connection jobs.
    @Volatile private var isConnectingOrConnected = false
    /**
     * Wall-clock time of the last open or event on the current stream. Zero means nothing has
     * arrived yet, and the watchdog skips that case.
     */
    private val lastEventAtMs = AtomicLong(0L)
    // The request of the newest stream. A stream can fail before it is stored in eventSource, so
    // its failure is told from a replaced stream's by its request.
    @Volatile private var currentRequest: Request? = null
    /**
     * Counts reconnects scheduled since the last successful open or connect() call, and picks the
     * backoff step.
     */
    @Volatile private var consecutiveFailures = 0

    /**
     * Resetting the failure count and cancelling a pending reconnect makes an explicit connect try
     * at once, and later failures start again from the shortest wait.
     */
    fun connect() {
        desiredConnected = true
        reconnectJob?.cancel()
        reconnectJob = null
        consecutiveFailures = 0
        startConnectionAttempt()
    }

    /**
     * desiredConnected is cleared first, so any callback or watchdog check that runs during
     * teardown sees it false and schedules nothing.
     */
    fun disconnect() {
        Log.d(TAG, "Disconnecting")
        desiredConnected = false
        reconnectJob?.cancel()
        reconnectJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        connectionJob?.cancel()
        connectionJob = null
        
        eventSource?.cancel()
        eventSource = null
        isConnectingOrConnected = false
    }

    private fun startConnectionAttempt() {
        if (!desiredConnected) return
        // Guard: skip if another attempt is already in flight or active
        if (isConnectingOrConnected) {
            Log.d(TAG, "Already connecting or connected, skipping duplicate request")
            return
        }

        connectionJob?.cancel()
        connectionJob = scope.launch {
            isConnectingOrConnected = true
            try {
                val token = userStore.authToken.firstOrNull()
                // A missing token also clears desiredConnected, so no reconnect follows until
                // connect() is called again.
                if (token.isNullOrEmpty()) {
                    Log.w(TAG, "No token, skipping connection")
                    isConnectingOrConnected = false
                    desiredConnected = false
                    return@launch
                }

                val url = NetworkModule.SSE_BASE_URL + "api/v1/stream/"
                Log.d(TAG, "Connecting to $url")

                val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Token $token")
                    .build()

                // Any older stream is cancelled and the event clock reset before the new stream
                // exists, so the watchdog never judges the new stream by the old stream's last
                // event.
                eventSource?.cancel()
                lastEventAtMs.set(0L)
                // Stored before the stream is created, so a failure reported quickly by onFailure
                // already matches it.
                currentRequest = request
                eventSource = EventSources.createFactory(client).newEventSource(request, listener)
                startWatchdog()
            } catch (e: Exception) {
                rethrowIfCancellation(e)
                Log.e(TAG, "Error during connection setup", e)
                isConnectingOrConnected = false
                scheduleReconnect("setup-exception:${e.javaClass.simpleName}")
            }
        }
    }

    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive && desiredConnected) {
                delay(WATCHDOG_CHECK_INTERVAL_MS)
                val lastEventAt = lastEventAtMs.get()
                // Until the first open or event there is nothing to measure and the loop keeps
                // polling. A stream that never opens is left to onFailure.
                if (lastEventAt == 0L) continue

                val now = System.currentTimeMillis()
                if (now - lastEventAt > WATCHDOG_TIMEOUT_MS && desiredConnected) {
                    Log.w(TAG, "Watchdog timeout (${now - lastEventAt}ms), forcing reconnect")
                    // The source is detached and the flag cleared before cancelling, so the next
                    // attempt passes the guard in startConnectionAttempt.
                    val currentSource = eventSource
                    eventSource = null
                    isConnectingOrConnected = false
                    currentSource?.cancel()
                    scheduleReconnect("watchdog")
                    return@launch
                }
            }
        }
    }

    private fun scheduleReconnect(reason: String) {
        if (!desiredConnected) return
        // A reconnect that is already waiting absorbs further triggers, so a close and a watchdog
        // timeout together count as one failure.
        if (reconnectJob?.isActive == true) return

        consecutiveFailures += 1
        // For example, the third failure in a row waits 5 seconds, and from the sixth on each wait
        // is 60 seconds.
        val delayMs = backoffDelayMs(consecutiveFailures)
        Log.d(TAG, "Reconnect scheduled: reason=$reason attempt=$consecutiveFailures delayMs=$delayMs")

        reconnectJob = scope.launch {
            delay(delayMs)
            // Cleared before the attempt, so a failure during that attempt can schedule the next
            // retry instead of stopping at the isActive check.
            reconnectJob = null
            if (desiredConnected) {
                startConnectionAttempt()
            }
        }
    }

    /**
     * Maps the consecutive-failure count to a wait of 1s, 2s, 5s, 10s, then 30s, and 60s for any
     * later attempt. Zero or negative counts get 1s.
     */
    private fun backoffDelayMs(attempt: Int): Long = when {
        attempt <= 1 -> 1_000L
        attempt == 2 -> 2_000L
        attempt == 3 -> 5_000L
        attempt == 4 -> 10_000L
        attempt == 5 -> 30_000L
        else -> 60_000L
    }

    private val listener = object : EventSourceListener() {
        override fun onOpen(eventSource: EventSource, response: Response) {
            Log.d(TAG, "Connected (code=${response.code})")
            lastEventAtMs.set(System.currentTimeMillis())
            // A successful open resets the backoff, so the next drop retries after 1 second.
            consecutiveFailures = 0
        }

        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            // Every frame refreshes the watchdog clock before parsing, including pings and frames
            // that fail to parse.
            lastEventAtMs.set(System.currentTimeMillis())
            try {
                val json = Gson().fromJson(data, JsonObject::class.java)
                // A message without event_type is dropped without being emitted.
                val eventType = if (json.has("event_type")) {
                    val element = json.get("event_type")
                    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else element.asString
                } else return
                
                // A missing data field becomes an empty object. If data is present but not an
                // object, Gson's getAsJsonObject throws, and the frame ends in the parse-error
                // log.
                val eventData = if (json.has("data")) json.getAsJsonObject("data") else JsonObject()

                // Pings only keep the watchdog fed and are never emitted.
                if (eventType != "ping") {
                    // With no replay or buffer, emit suspends until collectors take the event, so
                    // it runs in a coroutine. It starts on the listener thread, so events keep
                    // their order.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        _events.emit(SSEEvent(eventType, eventData))
                    }
                }
            } catch (e: Exception) {
                rethrowIfCancellation(e)
                Log.e(TAG, "Parse error", e)
            }
        }

        override fun onClosed(eventSource: EventSource) {
            Log.d(TAG, "Connection closed (desiredConnected=$desiredConnected)")
            isConnectingOrConnected = false
            // Only the field is cleared here. The parameter with the same name is the stream that
            // closed.
            this@SSEManager.eventSource = null
            scheduleReconnect("onClosed")
        }

        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            Log.w(TAG, "Connection failure: ${t?.message} code=${response?.code}")
            // A replaced stream can still report its failure. Comparing its request by identity
            // with currentRequest ignores that report, so it cannot clear the newer stream's state
            // or add a reconnect.
            if (eventSource.request() !== currentRequest) return
            isConnectingOrConnected = false
            this@SSEManager.eventSource = null
            scheduleReconnect("onFailure:${t?.javaClass?.simpleName}")
        }
    }
}
