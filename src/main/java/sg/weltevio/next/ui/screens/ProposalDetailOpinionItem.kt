/*
 * Renders the opinion at an index as a row whose click runs a like action for it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.data.model.NextStepOpinion
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalDetailOpinionItem(
	private val items: List<Any?>,
	private val enabled: Boolean,
	private val model: NextStepViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// Throws ClassCastException unless the item here is a NextStepOpinion.
		val opinion = items[index] as NextStepOpinion
		// The click action is remembered per model and opinion, so it is rebuilt only when either
		// changes.
		OpinionRow(
			opinion = opinion,
			enabled = enabled,
			onClick = remember(model, opinion) { ProposalDetailLikeAction(model = model, opinion = opinion) },
		)
	}
}
