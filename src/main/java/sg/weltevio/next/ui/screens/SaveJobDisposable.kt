/*
 * When the effect is disposed, cancels the job held in the shared state; a null job is skipped.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class SaveJobDisposable(
    private val saveJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        saveJobState.value?.cancel()
    }
}
