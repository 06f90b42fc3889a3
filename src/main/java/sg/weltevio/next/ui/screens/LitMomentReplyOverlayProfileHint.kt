/*
 * Resets profileHintReady to false, then, only when canShowProfileHint is true, waits one frame
 * and 600 ms before setting it true; cancellation during either wait leaves it false.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

internal suspend fun litMomentReplyOverlayProfileHint(profileHintReady: MutableState<Boolean>, canShowProfileHint: Boolean) {
    profileHintReady.value = false
    if (!canShowProfileHint) {
        return
    }
    // Let one frame pass before the hint delay starts
    withFrameNanos { }
    delay(600L)
    profileHintReady.value = true
}
