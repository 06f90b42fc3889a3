/*
 * Renders the proposal at a list index as a card that opens that proposal by its oid when clicked.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.data.model.NextStepProposal
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalListItem(
	private val items: List<Any?>,
	private val model: NextStepViewModel,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// Throws ClassCastException unless the item here is a NextStepProposal.
		val proposal = items[index] as NextStepProposal
		ProposalCard(proposal = proposal, onClick = { model.openProposal(proposal.oid) })
	}
}
