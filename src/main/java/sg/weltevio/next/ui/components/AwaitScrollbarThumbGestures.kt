/*
 * Feeds pointer input on the scrollbar thumb to the handler built by createScrollbarThumbGesture.
 * It passes the shared dragging flag, thumb offset, progress, travel and seek states through
 * unchanged, so that handler can read and update them.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore

internal suspend fun PointerInputScope.awaitScrollbarThumbGestures(
    shown: MutableState<Boolean>,
    diagnostics: FeedbackDiagnosticsStore,
    dragging: MutableState<Boolean>,
    thumbTopPx: MutableFloatState,
    currentProgress: State<Float>,
    seek: State<(Float) -> Unit>,
    currentTravel: State<Float>,
) {
    // A hidden thumb takes no gestures.
    if (!shown.value) return
    // awaitEachGesture repeats for every gesture while the scope is active, so shown is checked
    // only once, on entry.
    awaitEachGesture(
        createScrollbarThumbGesture(
            diagnostics = diagnostics,
            dragging = dragging,
            thumbTopPx = thumbTopPx,
            currentProgress = currentProgress,
            seek = seek,
            currentTravel = currentTravel,
        )
    )
}
