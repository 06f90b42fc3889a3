/*
 * Holds one proposal and a beta-request callback, and draws the proposal's detail as a single
 * lazy-list item. The item shows a stage chip, the title, the scenario only when it has text, and
 * a beta request button only when the proposal offers beta access.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.model.NextStepProposal

/**
 * betaReturning disables the beta button, and onBeta receives the same text that the button shows
 * as its label.
 */
internal class ProposalDetailContent(val proposal: NextStepProposal, val betaReturning: Boolean, val onBeta: (String) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            StageChip(proposal)
            Text(proposal.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            // A blank or whitespace-only scenario renders nothing, so the column spacing gets no
            // empty gap.
            proposal.scenario
                .takeIf(String::isNotBlank)
                ?.let { Text(it, fontSize = 15.sp, lineHeight = 24.sp) }
            // The click lambda is remembered against onBeta, so it is recreated only when the
            // callback changes.
            if (proposal.betaAvailable) {
                FilledTonalButton(
                    onClick = remember(onBeta) { { onBeta("我要参与内测") } },
                    enabled = !betaReturning,
                ) {
                    Text("我要参与内测")
                }
            }
        }
    }
}
