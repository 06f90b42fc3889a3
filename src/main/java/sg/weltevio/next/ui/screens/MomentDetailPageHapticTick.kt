/*
 * Fires a text-handle-move haptic tick after waiting 70 ms; cancelling the calling coroutine
 * during the wait skips the tick.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

private suspend fun momentDetailPageHapticTick(haptic: HapticFeedback) {
    delay(70L)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
