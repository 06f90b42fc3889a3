package sg.weltevio.next.pull

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import sg.weltevio.next.domain.model.Moment
import kotlin.math.abs

/**
 * Tracks how much of each PULL card is visible in [pagerState] and feeds impressions
 * to the session uploader. Returns null when there is no uploader or the feed holds
 * no PULL moments.
 */
@Composable
fun rememberPullSignalPagerTracker(pagerState: PagerState, moments: List<Moment>): PullSignalTracker? {
    val context = LocalContext.current
    val uploader = remember(context) { PullSignals.uploader(context) }
    val hasPullMoments = remember(moments) { moments.any { it.diary_oid == "PULL" } }
    if (uploader == null || !hasPullMoments) return null

    val tracker = remember(uploader) { PullSignalTracker(uploader::enqueue) }
    // The collector below runs for the life of the effect, so it reads the latest list through
    // this state without restarting.
    val currentMoments by rememberUpdatedState(moments)
    // Nudges the impression timer to re-arm (e.g. after returning to the foreground).
    val rescheduleSignals = remember(tracker) {
        // One slot with DROP_OLDEST lets tryEmit always succeed without suspending, and repeated
        // nudges collapse into a single pending reschedule.
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    LaunchedEffect(pagerState, tracker) {
        var timerJob: Job? = null

        // Restarts the loop that ticks the tracker whenever the next impression becomes due.
        fun rescheduleImpressionTimer() {
            // Cancel the previous loop so only one timer ticks the tracker at a time.
            timerJob?.cancel()
            timerJob = launch {
                while (true) {
                    // Null means no impression is pending; the loop ends until the next
                    // reschedule.
                    val dueAtMs = tracker.nextImpressionDueAtMs() ?: return@launch
                    // An overdue time gives zero delay, so the tick runs at once.
                    delay((dueAtMs - System.currentTimeMillis()).coerceAtLeast(0L))
                    tracker.tick()
                }
            }
        }

        launch {
            rescheduleSignals.collect { rescheduleImpressionTimer() }
        }

        snapshotFlow {
            val layoutInfo = pagerState.layoutInfo
            val pageSize = layoutInfo.pageSize
            layoutInfo.visiblePagesInfo.map { info ->
                val fraction = if (pageSize > 0) 1f - abs(info.offset).toFloat() / pageSize else 0f
                info.index to fraction.coerceIn(0f, 1f)
            }
        }.collect { visiblePages ->
            val visibilities = visiblePages.mapNotNull { (index, fraction) ->
                currentMoments.getOrNull(index)
                    ?.takeIf { PullSignals.isReportable(it) }
                    ?.let { PullSignalTracker.Visibility(it.oid, fraction, PullSignals.positionOf(it)) }
            }
            tracker.updateVisibility(visibilities)
            // A visibility change can move the next due time, so the timer is re-armed.
            rescheduleImpressionTimer()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, tracker, uploader) {
        uploader.onScreenEnter()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    tracker.pause()
                    uploader.onAppBackground()
                }
                Lifecycle.Event.ON_START -> {
                    tracker.resume()
                    // The observer is not a coroutine, so it signals the timer through the
                    // buffered flow.
                    rescheduleSignals.tryEmit(Unit)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            tracker.stop()
            uploader.onScreenLeave()
        }
    }

    return tracker
}
