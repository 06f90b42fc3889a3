/*
 * Shows the thread error row, whose retry button calls the view model's load and is disabled while
 * state reports loading.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

internal class ErrorRowItem(
    private val message: String,
    private val state: FeedbackThreadDetailUiState,
    private val model: FeedbackThreadDetailViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeedbackThreadErrorRow(
            errorMessage = message,
            enabled = !state.loading,
            onRetry = remember(model) { { model.load() } })
    }
}
