/*
 * Renders the concern sheet body: a title, a 3-to-6 line text field bound to state.concernBody
 * that writes edits back through model.changeConcern, a hint, any mutation error, and a submit
 * button that calls model.setStance with "concern". When the proposal already holds that stance, a
 * second button withdraws it by setting "none".
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.NextStepProposal
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

/** 顾虑底抽内容 */
@Composable
internal fun ColumnScope.ConcernColumnContent(
    state: NextStepUiState,
    model: NextStepViewModel,
    enabled: Boolean,
    proposal: NextStepProposal,
) {
    Text("说说你的顾虑", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(
        value = state.concernBody,
        onValueChange = model::changeConcern,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = {},
        maxLines = 6,
        minLines = 3,
    )
    Hint("这段原因会给团队参考。")
    state.mutationError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    // Submit stays disabled until the trimmed text has at least 4 characters, so "  abc  " (3
    // after trimming) blocks it while "abcd" enables it. The label changes while state.busy is
    // true.
    Button(
        onClick = { model.setStance("concern") },
        modifier = Modifier.fillMaxWidth().height(46.dp),
        enabled = enabled && state.concernBody.trim().length >= 4,
    ) { Text(if (state.busy) "正在提交…" else "提交") }
    if (proposal.stance == "concern") {
        TextButton(
            onClick = { model.setStance("none") },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("撤回顾虑") }
    }
}
