/*
 * Delegates the empty-list row to FeedbackThreadsEmpty, passing whether the reply-only filter is
 * active.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState

@Composable
fun LazyItemScope.FeedbackThreadEmptyItem(state: FeedbackThreadsUiState) {
    FeedbackThreadsEmpty(state.needsReplyOnly)
}
