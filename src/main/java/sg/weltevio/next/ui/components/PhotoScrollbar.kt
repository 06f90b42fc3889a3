package sg.weltevio.next.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore

/** Gap between the picker's photo cells and around the grid. */
internal val PHOTO_GRID_SPACING = 2.dp

/** Space between the scrollbar and the right edge of the photo grid or album list. */
internal val PHOTO_SCROLLBAR_END_PADDING = 2.dp

/** Width of the thumb's touch area; the drawn bar is narrower and sits on its right edge. */
internal val PHOTO_SCROLLBAR_TOUCH_WIDTH = 24.dp

/** Draggable scrollbar for a lazy grid of [columns] columns. */
@Composable
internal fun LazyGridScrollbar(gridState: LazyGridState, columns: Int, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val metrics = remember(gridState, columns) {
        derivedStateOf {
            scrollbarMetrics(
                gridState.layoutInfo.totalItemsCount,
                gridState.layoutInfo.visibleItemsInfo.size,
                gridState.firstVisibleItemIndex,
                columns
            )
        }
    }
    PhotoScrollbar(metrics.value, gridState.isScrollInProgress, modifier) { progress ->
        scope.launch {
            gridState.scrollToItem(seekIndex(progress, gridState.layoutInfo.totalItemsCount, gridState.layoutInfo.visibleItemsInfo.size, columns))
        }
    }
}

/** Draggable scrollbar for a lazy list. */
@Composable
internal fun LazyListScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val metrics = remember(state) {
        derivedStateOf {
            scrollbarMetrics(state.layoutInfo.totalItemsCount, state.layoutInfo.visibleItemsInfo.size, state.firstVisibleItemIndex, 1)
        }
    }
    PhotoScrollbar(metrics.value, state.isScrollInProgress, modifier) { progress ->
        scope.launch {
            state.scrollToItem(seekIndex(progress, state.layoutInfo.totalItemsCount, state.layoutInfo.visibleItemsInfo.size, 1))
        }
    }
}

/**
 * The thumb shows while the content scrolls or the thumb is dragged and fades out 1.2 s later. It
 * is left out when everything fits on screen.
 */
@Composable
private fun PhotoScrollbar(
    metrics: ScrollbarMetrics?,
    scrolling: Boolean,
    modifier: Modifier,
    onSeek: (Float) -> Unit
) {
    val diagnostics = (LocalContext.current.applicationContext as NextApplication).feedbackDiagnosticsStore
    val dragging = remember { mutableStateOf(false) }
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(scrolling, dragging.value) {
        if (scrolling || dragging.value) {
            shown.value = true
        } else {
            delay(1_200)
            shown.value = false
        }
    }
    val alpha = animateFloatAsState(if (shown.value) 1f else 0f, label = "photo_scrollbar")
    if (metrics == null || metrics.visibleFraction >= 1f) return
    BoxWithConstraints(modifier = modifier.width(PHOTO_SCROLLBAR_TOUCH_WIDTH)) {
        with(ScrollbarThumbContent(metrics.visibleFraction, metrics.progress, onSeek, alpha, diagnostics, dragging, shown)) {
            Content()
        }
    }
}

/** Null while there is nothing to scroll through. Rows count whole rows of [columns] items. */
private fun scrollbarMetrics(total: Int, visible: Int, firstVisible: Int, columns: Int): ScrollbarMetrics? {
    if (total <= 0 || visible <= 0) return null
    val totalRows = ceil(total / columns.toFloat())
    val visibleRows = ceil(visible / columns.toFloat()).coerceAtMost(totalRows)
    val scrollableRows = (totalRows - visibleRows).coerceAtLeast(1f)
    return ScrollbarMetrics(
        progress = ((firstVisible / columns) / scrollableRows).coerceIn(0f, 1f),
        visibleFraction = visibleRows / totalRows
    )
}

/** The first item of the row that [progress] points at. */
private fun seekIndex(progress: Float, total: Int, visible: Int, columns: Int): Int {
    val totalRows = ceil(total / columns.toFloat())
    val visibleRows = ceil(visible / columns.toFloat()).coerceAtMost(totalRows)
    val row = (progress.coerceIn(0f, 1f) * (totalRows - visibleRows).coerceAtLeast(0f)).roundToInt()
    return (row * columns).coerceIn(0, (total - 1).coerceAtLeast(0))
}

/**
 * One thumb drag: the thumb follows the finger from where it stood at the press, and each move
 * seeks to the matching progress over [currentTravel] pixels.
 */
internal fun createScrollbarThumbGesture(
    diagnostics: FeedbackDiagnosticsStore,
    dragging: MutableState<Boolean>,
    thumbTopPx: MutableFloatState,
    currentProgress: State<Float>,
    seek: State<(Float) -> Unit>,
    currentTravel: State<Float>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    dragging.value = true
    diagnostics.record(category = "action", name = "photo_scrollbar_drag")
    val startTop = thumbTopPx.floatValue
    var dragged = 0f
    try {
        drag(down.id) { change ->
            dragged += change.positionChange().y
            change.consume()
            seek.value(((startTop + dragged) / currentTravel.value).coerceIn(0f, 1f))
        }
    } finally {
        dragging.value = false
    }
}
