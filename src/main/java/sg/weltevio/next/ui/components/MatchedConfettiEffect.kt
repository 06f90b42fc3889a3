/*
 * Plays the matched-envelope celebration. A placeholder that is still processing is only marked. A
 * real envelope that EnvelopeConfettiTracker approves is marked celebrated, may trigger a haptic,
 * and shows the confetti for 900 ms. The call suspends for that whole time.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

suspend fun matchedConfettiEffect(
    isProcessingPlaceholder: Boolean,
    diaryOid: String,
    isPlaceholder: Boolean,
    hapticEnabled: Boolean,
    haptic: HapticFeedback,
    showMatchedConfetti: MutableState<Boolean>
) {
    // when takes the first matching branch, so a processing placeholder never celebrates. If
    // neither branch matches, nothing happens.
    when {
        isProcessingPlaceholder -> EnvelopeConfettiTracker.markProcessing(diaryOid)

        !isPlaceholder && EnvelopeConfettiTracker.shouldCelebrate(diaryOid) -> {
            EnvelopeConfettiTracker.markCelebrated(diaryOid)
            if (hapticEnabled) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            showMatchedConfetti.value = true
            delay(900)
            showMatchedConfetti.value = false
        }
    }
}
