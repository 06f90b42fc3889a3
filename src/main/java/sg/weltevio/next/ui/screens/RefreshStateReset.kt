/*
 * Effect body that sets the refreshing flag back to false once the UI state is no longer loading;
 * while loading it leaves the flag untouched.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState

private class RefreshStateReset(
    private val state: FeedbackThreadDetailUiState,
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!state.loading) {
            refreshing.value = false
        }
    }
}
