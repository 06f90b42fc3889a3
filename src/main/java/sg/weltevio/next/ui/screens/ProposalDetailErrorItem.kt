/*
 * Shows state.detailError as a lazy-list item through ErrorRow, with a retry action that refreshes
 * the detail.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalDetailErrorItem(val state: NextStepUiState, val enabled: Boolean, val model: NextStepViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        // The RefreshDetail instance is remembered per model, so it stays the same across
        // recompositions.
        ErrorRow(state.detailError, enabled, remember(model) { RefreshDetail(model) })
    }
}
