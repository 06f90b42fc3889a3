/*
 * Shows the state's list error in a row whose retry calls the view model's list refresh.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalListErrorRow(
	private val state: NextStepUiState,
	private val model: NextStepViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		ErrorRow(message = state.listError, onRetry = model::refreshList)
	}
}
