/*
 * Draws the heading of the opinions section in a list item: a faint divider, then a row with the
 * section title and a write button, then a hint. The button calls onWrite directly and is disabled
 * while state.busy is true. The hint is added only when state.hasPending is set.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.viewmodel.NextStepUiState

@Composable
internal fun LazyItemScope.ProposalDetailActions(
    onWrite: () -> Unit,
    state: NextStepUiState,
) {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "大家的看法",
            modifier = Modifier.weight(weight = 1.0f, fill = true),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        TextButton(
            onClick = onWrite,
            enabled = !state.busy,
        ) {
            Text("写看法")
        }
    }
    // This is checked on every recomposition, so the hint goes away as soon as hasPending turns
    // false.
    if (state.hasPending) {
        Hint("你的看法正在审阅，通过后会出现在这里。")
    }
}
