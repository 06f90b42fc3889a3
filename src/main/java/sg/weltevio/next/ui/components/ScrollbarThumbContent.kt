/*
 * Draws a draggable scrollbar thumb pinned to the top-end of a BoxWithConstraints, sized from the
 * visible fraction and placed by scroll progress. Touch handling goes to
 * awaitScrollbarThumbGestures, which gets State holders rather than plain values so the running
 * gesture loop always reads the current progress, travel, thumb top and seek callback. The
 * dragging and shown states are owned by the caller and shared with that loop.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore

internal class ScrollbarThumbContent(
    private val visibleFraction: Float,
    private val progress: Float,
    private val onProgressChanged: (Float) -> Unit,
    private val alphaState: State<Float>,
    private val diagnostics: FeedbackDiagnosticsStore,
    private val dragging: MutableState<Boolean>,
    private val shown: MutableState<Boolean>
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val trackHeight = maxHeight
        val rawThumbHeight = trackHeight * visibleFraction.coerceIn(0f, 1f)
        // A 48dp floor keeps short thumbs grabbable: a 600dp track with fraction 0.05 gives 30dp,
        // raised to 48dp.
        val thumbHeight = if (rawThumbHeight < 48.dp) 48.dp else rawThumbHeight.coerceAtMost(trackHeight)
        val maxOffset = trackHeight - thumbHeight
        // With a 600dp track and a 120dp thumb, maxOffset is 480dp, so progress 0.5 puts the thumb
        // top at 240dp.
        val offsetY = maxOffset * progress.coerceIn(0f, 1f)
        val density = LocalDensity.current
        // The travel in pixels is floored at 1 so it is never zero, even when the thumb fills the
        // track.
        val maxOffsetPx = rememberUpdatedState(with(density) { maxOffset.toPx() }.coerceAtLeast(1f))
        // pointerInput is keyed only on shown, so its block keeps running across recompositions;
        // these holders pass it the newest values without restarting it.
        val progressState = rememberUpdatedState(progress)
        val changedState = rememberUpdatedState(onProgressChanged)
        // Top of the thumb within its parent, updated on every placement
        val dragStartOffset = remember { mutableFloatStateOf(0f) }
        val thumbColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (dragging.value) 0.55f else 0.38f)
        // A fully faded thumb is not composed at all, so it cannot catch touches.
        if (alphaState.value > 0f) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = offsetY)
                    .width(PHOTO_SCROLLBAR_TOUCH_WIDTH)
                    .height(thumbHeight)
                    .onPlaced { dragStartOffset.floatValue = it.positionInParent().y }
                    .graphicsLayer { alpha = alphaState.value }
                    .pointerInput(shown.value) {
                        // Changing shown cancels and restarts this gesture loop.
                        awaitScrollbarThumbGestures(
                            shown = shown,
                            diagnostics = diagnostics,
                            dragging = dragging,
                            thumbTopPx = dragStartOffset,
                            currentProgress = progressState,
                            seek = changedState,
                            currentTravel = maxOffsetPx
                        )
                    }
            ) {
                // The visible bar sits at the end of the wider touch box, and the 999dp corners
                // round it into a pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(if (dragging.value) 8.dp else 6.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(thumbColor)
                )
            }
        }
    }
}
