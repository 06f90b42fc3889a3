/*
 * Renders a Compose text label whose wording depends on the proposal's stance.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.data.model.NextStepProposal

internal class ProposalConcernLabel(
    private val proposal: NextStepProposal,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only an exact, case-sensitive "concern" stance picks the first label; every other value
        // gets the second.
        Text(if (proposal.stance == "concern") "已提顾虑" else "有顾虑")
    }
}
