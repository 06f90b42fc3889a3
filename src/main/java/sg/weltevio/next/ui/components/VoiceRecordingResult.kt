/*
 * Carries a recorded audio file, its length in milliseconds and its MIME type, which defaults to
 * WAV.
 */
package sg.weltevio.next.ui.components

import java.io.File

data class VoiceRecordingResult(
    val file: File,
    val durationMs: Long,
    val mimeType: String = "audio/wav",
)
