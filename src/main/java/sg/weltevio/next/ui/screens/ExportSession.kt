/*
 * Holds one export's state: the coroutine job, plus Compose-observable fields for the prepared
 * result, progress, message, error flag and busy flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import sg.weltevio.next.data.export.DiaryExportProgress
import sg.weltevio.next.data.export.PreparedDiaryExport

internal class ExportSession {
    var job: Job? = null
    var ready by mutableStateOf<PreparedDiaryExport?>(null)
    var progress by mutableStateOf<DiaryExportProgress?>(null)
    var message by mutableStateOf<String?>(null)
    var error by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /**
     * Cancels any job and discards any prepared export, then drops it. Progress, message, error
     * and busy keep their values.
     */
    fun clear() {
        job?.cancel()
        ready?.discard()
        ready = null
    }
}
