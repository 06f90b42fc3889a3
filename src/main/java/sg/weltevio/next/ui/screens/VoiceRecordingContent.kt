/*
 * Builds the composable content for the voice recording overlay from the recording state holders.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.ui.components.VoiceRecordingOverlay

internal fun voiceRecordingContent(
    voiceMaxSeconds: Int,
    voiceDurationMs: MutableLongState,
    voiceAmplitude: MutableFloatState,
    voiceCancelled: MutableState<Boolean>
): @Composable () -> Unit {
    // The state values are read inside the returned lambda, so recomposition picks up new
    // duration, amplitude and cancelled values while the holders themselves stay the same.
    return {
        VoiceRecordingOverlay(
            durationMs = voiceDurationMs.longValue,
            amplitude = voiceAmplitude.floatValue,
            cancelled = voiceCancelled.value,
            maxSeconds = voiceMaxSeconds
        )
    }
}
