/*
 * Renders the opinion form inside a column: body field, anonymity switch, nickname row, hints,
 * error text and submit button. Every edit is sent to NextStepViewModel, and what is shown is read
 * back from NextStepUiState. The caller owns awaitingResult, which is set to true just before
 * submitOpinion is called.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

/**
 * The caller's enabled flag only gates the submit button; the editing controls gate on state.busy
 * instead.
 */
@Composable
internal fun ColumnScope.OpinionSheetContent(
    state: NextStepUiState,
    model: NextStepViewModel,
    enabled: Boolean,
    onOpenSettings: () -> Unit,
    awaitingResult: MutableState<Boolean>,
) {
    Text("写看法", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(
        value = state.opinionBody,
        onValueChange = { model.changeOpinion(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        placeholder = { Text("说说你的看法") },
        maxLines = 8,
        minLines = 4,
    )
    // 匿名开关；关掉才显示昵称设置点。
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("匿名发表", modifier = Modifier.weight(1f))
        // Locked while a retry is pending as well as while busy, so anonymity stays fixed until
        // the unconfirmed submission is resolved.
        Switch(
            checked = state.opinionAnonymous,
            onCheckedChange = { model.changeAnonymous(it) },
            enabled = !state.busy && !state.opinionRetryPending,
        )
    }
    // A blank or whitespace-only nickname shows the not-set prompt and a "go set" button;
    // otherwise the name and a "change" button are shown.
    if (!state.opinionAnonymous) {
        val nickname = state.participant.nickname
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (nickname.isBlank()) "还没设置昵称" else "以「${nickname}」发表",
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onOpenSettings, enabled = !state.busy) {
                Text(if (nickname.isBlank()) "去设置" else "修改")
            }
        }
    }
    // Hidden while busy, so it disappears during the retry itself.
    if (state.opinionRetryPending && !state.busy) Hint("上次提交结果还没确认，可以重试。")
    state.mutationError?.let {
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
    // Length counts after trimming, so "  abc " (3) stays disabled while "abcd" (4) enables; busy
    // is not checked here.
    val submitEnabled = enabled && state.opinionBody.trim().length >= 4
    Button(
        onClick = {
            awaitingResult.value = true
            model.submitOpinion()
        },
        enabled = submitEnabled,
        modifier = Modifier.fillMaxWidth().height(46.dp),
    ) { Text(if (state.busy) "正在提交…" else "提交") }
    // Shown whenever review is required, regardless of busy.
    if (state.opinionReviewRequired) Hint("审阅后公开。")
}
