/*
 * Runs a load-more block in a keyed coroutine when this lazy-list item is composed.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

// Loads the next page whenever the page marker changes
internal class ProposalDetailNextPageEffect(
	private val nextPage: Int?,
	private val model: NextStepViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// Relaunches only when nextPage changes, null included, and the block is remembered per
		// model across recompositions.
		LaunchedEffect(nextPage, remember(model) { ProposalDetailLoadMoreEffect(model) })
	}
}
