/*
 * Connects Compose pager screens and card actions to the app-wide uploader. PullSignals decides
 * which moments are reportable and queues action events. rememberPullSignalPagerTracker turns the
 * pager layout into visible fractions per card for a tracker, and re-arms a timer from the
 * tracker's next due time. It also ties the uploader's screen and background hooks to the
 * composition and lifecycle. The list and the action paths both filter through isReportable, so
 * they pick the same moments.
 */
package sg.weltevio.next.pull

import android.content.Context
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
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.Moment

/**
 * 拉取流信号关联与上报的单一入口。
 *
 * "该不该上报"只由 [isReportable] 一处判定，列表入队与明细动作必须共用。
 */
object PullSignals {

    private const val PULL_DIARY_OID = "PULL"

    /**
     * 仅拉取流（diary_oid 为 PULL）中 oid 非空、非推广且不展示广告的条目才上报。
     */
    fun isReportable(moment: Moment): Boolean =
        moment.diary_oid == PULL_DIARY_OID &&
            moment.oid.isNotBlank() &&
            !moment.isPromotional &&
            moment.ad?.shouldShow != true

    /**
     * Delegates the moment's rank to normalizePosition; the resulting position can be null.
     */
    fun positionOf(moment: Moment): Int? = PullSignalEvent.normalizePosition(moment.rank)

    /**
     * 从 Application 拿 uploader；applicationContext 不是 [NextApplication] 时返回 null，上报被静默丢弃。
     */
    fun uploader(context: Context): PullSignalUploader? =
        (context.applicationContext as? NextApplication)?.pullSignalUploader

    fun report(context: Context, moment: Moment, type: String) {
        // Moments that are not reportable, including promotional ones and those showing an ad, are
        // ignored before the uploader is looked up.
        if (!isReportable(moment)) return
        uploader(context)?.enqueue(
            PullSignalEvent.action(type, moment.oid, positionOf(moment)),
        )
    }
}

/**
 * Tracks how much of each PULL card is visible in [pagerState] and feeds impressions
 * to the session uploader. Returns null when there is no uploader or the feed holds
 * no PULL moments.
 */
@Composable
fun rememberPullSignalPagerTracker(pagerState: PagerState, moments: List<Moment>): PullSignalTracker? {
    val context = LocalContext.current
    val uploader = remember(context) { PullSignals.uploader(context) }
    // This checks the literal "PULL" rather than isReportable, so a feed of only promotional PULL
    // moments still gets a tracker that reports nothing.
    val hasPullMoments = remember(moments) { moments.any { it.diary_oid == "PULL" } }
    if (uploader == null || !hasPullMoments) return null

    // The tracker's events go through uploader.enqueue, the same queue that action reports use.
    val tracker = remember(uploader) { PullSignalTracker(uploader::enqueue) }
    // Lets the long-running collector read the latest list without restarting the effect when
    // moments change.
    val currentMoments by rememberUpdatedState(moments)
    // Nudges the impression timer to re-arm (e.g. after returning to the foreground).
    val rescheduleSignals = remember(tracker) {
        // One buffer slot with DROP_OLDEST means tryEmit from the lifecycle callback never
        // suspends, and bursts collapse into a single reschedule.
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    LaunchedEffect(pagerState, tracker) {
        var timerJob: Job? = null

        // Restarts the loop that ticks the tracker whenever the next impression becomes due.
        fun rescheduleImpressionTimer() {
            // Cancelling first keeps at most one timer loop alive.
            timerJob?.cancel()
            timerJob = launch {
                while (true) {
                    // A null due time ends the loop until a visibility update or ON_START
                    // reschedules it.
                    val dueAtMs = tracker.nextImpressionDueAtMs() ?: return@launch
                    // Past-due times are clamped to zero, so tick runs at once.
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
            // A visibility update can change the next due time, so the timer is rebuilt after
            // every update.
            rescheduleImpressionTimer()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, tracker, uploader) {
        // Paired with onScreenLeave in onDispose, which keeps the uploader's screen count balanced
        // when the keys change.
        uploader.onScreenEnter()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    tracker.pause()
                    // On ON_STOP, tracking pauses and a flush of the queue is launched.
                    uploader.onAppBackground()
                }
                Lifecycle.Event.ON_START -> {
                    tracker.resume()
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
