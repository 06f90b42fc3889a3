/*
 * Renders the participant settings form inside a column: a single-line nickname field, a
 * default-anonymous switch, an optional save error and a save button. The field and switch show
 * values from NextStepUiState and send each change straight to the view model. The field, switch
 * and button are all disabled while state.busy is true, so input cannot change during a save.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

@Composable
internal fun ColumnScope.ParticipantSettingsContent(
    state: NextStepUiState,
    model: NextStepViewModel,
) {
    Text("昵称设置", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    // The field shows state.nicknameDraft rather than local state, so a keystroke appears only
    // after changeNickname updates the draft in the next state.
    OutlinedTextField(
        value = state.nicknameDraft,
        onValueChange = model::changeNickname,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("下一步网页昵称") },
        enabled = !state.busy,
        singleLine = true,
    )
    Hint("只在这里显示，不关联你的主页和头像。")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label the remaining row width, which pushes the switch to the right
        // edge.
        Text("默认匿名发表", modifier = Modifier.weight(1f))
        Switch(
            checked = state.defaultAnonymous,
            onCheckedChange = model::changeDefaultAnonymous,
            enabled = !state.busy,
        )
    }
    // Nothing is rendered here when mutationError is null.
    state.mutationError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    Button(onClick = model::saveParticipant, modifier = Modifier.fillMaxWidth().height(46.dp), enabled = !state.busy) {
        // While busy, the spinner sits before the label inside the disabled button, so repeated
        // taps cannot start another save.
        if (state.busy) CircularProgressIndicator(Modifier.padding(end = 8.dp).height(16.dp), strokeWidth = 2.dp)
        Text("保存昵称")
    }
}
