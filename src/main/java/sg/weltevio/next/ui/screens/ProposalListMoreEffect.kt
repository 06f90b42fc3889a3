/*
 * Composing this lazy-list item starts a coroutine that calls moreProposals on the view model.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

// Loads more proposals whenever the page marker changes
internal class ProposalListMoreEffect(
	private val nextPage: Int?,
	private val model: NextStepViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// Also runs on first composition, and any change of nextPage, including to null, cancels
		// and restarts it.
		LaunchedEffect(nextPage) {
			model.moreProposals()
		}
	}
}
