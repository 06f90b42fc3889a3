package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits for the first down, consumes it and reports the touch.
internal suspend fun AwaitPointerEventScope.blockTouch(onTouch: () -> Unit) {
    // With requireUnconsumed = false, downs that children already consumed are still caught.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onTouch()
}
