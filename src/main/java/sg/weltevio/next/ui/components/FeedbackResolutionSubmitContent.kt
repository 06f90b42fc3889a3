/*
 * Builds the content of the resolution submit button. While submitting, a small spinner comes
 * first. The label is then chosen from three inputs: whether a submission is in progress, whether
 * there are unsaved edits, and whether the card already holds a selected value.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.FeedbackResolutionCard
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.FeedbackResolutionSubmitContent(
    isSubmitting: Boolean,
    hasChanges: Boolean,
    card: FeedbackResolutionCard
) {
    if (isSubmitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        // The Spacer appears only with the spinner, so the idle label has no leading gap.
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text = when {
            // Checked first, so the in-progress label always wins over the saved and update labels
            // while the spinner is showing.
            isSubmitting -> "正在提交…"
            // A saved selection with no edits shows the saved label. The same selection with edits
            // falls through to the update label, and a card with no selection asks for a first
            // confirmation.
            !hasChanges && card.selectedValue != null -> "已保存"
            card.selectedValue != null -> "更新确认"
            else -> "提交确认"
        },
        fontSize = 13.sp,
        fontFamily = wqyMicrohei
    )
}
