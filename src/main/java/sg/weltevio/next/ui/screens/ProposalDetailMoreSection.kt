/*
 * Renders a collapsible section of extra explanation for a proposal inside a lazy list item. If
 * motivation, impactExplanation and stageReason are all blank, nothing is emitted at all.
 * Otherwise, tapping the toggle row flips the caller's moreOpen state. That one flag drives the
 * label text, the arrow direction and an animated reveal holding one labelled block for each
 * non-blank field.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.NextStepProposal

@Composable
internal fun LazyItemScope.ProposalDetailMoreSection(
    proposal: NextStepProposal,
    moreOpen: MutableState<Boolean>,
) {
    // The section appears if at least one field is non-blank. For example, blank motivation,
    // impactExplanation "x" and blank stageReason still show the toggle.
    if (!proposal.motivation.isBlank() ||
        !proposal.impactExplanation.isBlank() ||
        !proposal.stageReason.isBlank()
    ) {
        Column(
            modifier = Modifier.padding(top = 12.dp),
        ) {
            Row(
                modifier = Modifier.clickable { moreOpen.value = !moreOpen.value }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (moreOpen.value) "收起说明" else "更多说明",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                )
                // The arrow points up when open and down when closed, matching the label.
                val arrowIcon =
                    if (moreOpen.value)
                        Icons.Default.KeyboardArrowUp
                    else
                        Icons.Default.KeyboardArrowDown
                Icon(
                    imageVector = arrowIcon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // When moreOpen changes, the content enters and leaves with AnimatedVisibility's
            // default animation instead of appearing at once.
            AnimatedVisibility(
                visible = moreOpen.value,
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each field is checked again here because the outer test only ensures one of
                    // them is non-blank. In the earlier example, only the impact block would
                    // render.
                    if (!proposal.motivation.isBlank()) {
                        ExplanationBlock(label = "提出理由", text = proposal.motivation)
                    }
                    if (!proposal.impactExplanation.isBlank()) {
                        ExplanationBlock(label = "影响", text = proposal.impactExplanation)
                    }
                    if (!proposal.stageReason.isBlank()) {
                        ExplanationBlock(label = "整理理由", text = proposal.stageReason)
                    }
                }
            }
        }
    }
}
