/*
 * Turns a flow of load-more flags into page loads: each true value, while no load error is
 * recorded, launches the current next-page loader in the given scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class LoadMoreCollector(
    private val scope: CoroutineScope,
    private val loadMoreError: MutableState<String?>,
    private val currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only load the next page when no previous load failed
        val shouldLoad = value && loadMoreError.value == null
        if (shouldLoad) {
            // Launching lets emit return without waiting for the load to finish.
            scope.launch {
                val load = LoadNextPage(currentLoadNextOwnDiaryPage)
                load()
            }
        }
    }
}
