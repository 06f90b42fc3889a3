/*
 * Two Material 3 alert dialogs that each let the user pick one reason from the shared
 * defaultReasonOptions list and type free text, then hand the chosen option's code and the text to
 * the caller. Each dialog keeps its own remembered state: a menu-open flag, the selected option
 * and the typed detail. The report dialog enables its submit button only when the trimmed detail
 * is non-empty and passes that trimmed text. The block dialog can always be confirmed and passes
 * null when the detail is blank. Neither dialog hides itself on submit, so the caller must stop
 * composing it, through onSubmit or onDismiss.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sg.weltevio.next.ui.theme.wqyMicrohei

/** 默认举报原因 */
val defaultReasonOptions: List<ReasonOption> = listOf(
    ReasonOption("spam", "垃圾广告"),
    ReasonOption("harassment", "骚扰辱骂"),
    ReasonOption("porn", "色情低俗"),
    ReasonOption("illegal", "违法违规"),
    ReasonOption("fraud", "欺诈诈骗"),
    ReasonOption("other", "其他")
)

/**
 * 举报弹窗
 * @param onDismiss 关闭弹窗回调
 * @param onSubmit 提交回调，参数为原因代码和去除首尾空白的详细原因
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportUserDialog(
    onDismiss: () -> Unit,
    onSubmit: (reasonCode: String, detail: String) -> Unit
) {
    // Drives both the dropdown arrow icon and the menu's visibility, so those two always agree.
    var expanded by remember { mutableStateOf(false) }
    // Starts on the first list entry, so submitting without opening the menu sends the code
    // "spam". The state lives only while the dialog is composed, so reopening the dialog resets
    // it.
    var selected by remember { mutableStateOf(defaultReasonOptions.first()) }
    // Raw input, kept untrimmed while typing. The submit button checks detail.trim(), so "   "
    // keeps it disabled, and "  abc " enables it and sends "abc".
    var detail by remember { mutableStateOf("") }

    // Tapping outside the dialog or pressing back calls onDismiss, the same callback the cancel
    // button uses, so the caller cannot tell these cases apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("举报用户") },
        text = {
            Column {
                Text("请选择举报原因", color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei)
                Spacer(Modifier.height(8.dp))
                // onExpandedChange flips the current flag instead of using the value passed in.
                // Each tap on the anchor field therefore toggles the menu.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // Read-only with a no-op onValueChange, so the field only mirrors
                    // selected.label and accepts no typing. menuAnchor() ties the menu's position
                    // to this field.
                    TextField(
                        readOnly = true,
                        value = selected.label,
                        onValueChange = {},
                        label = { Text("举报原因", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            focusedLabelColor = MaterialTheme.colorScheme.primary,
                            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            focusedTextColor = MaterialTheme.colorScheme.onSurface,
                            unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                        ),
                        textStyle = LocalTextStyle.current.copy(fontFamily = wqyMicrohei)
                    )
                    // Closes the menu on an outside tap without changing the selection.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Items follow list order. Picking one stores the whole option, so the
                        // field shows its label while submit sends its code.
                        defaultReasonOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label, fontFamily = wqyMicrohei) },
                                onClick = {
                                    selected = option
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("请写明详细原因", color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei)
                Spacer(Modifier.height(8.dp))
                // Editable and unvalidated apart from the non-blank check on the submit button.
                // Its length is not limited here.
                TextField(
                    value = detail,
                    onValueChange = { detail = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("详细描述，便于审核") },
                    colors = TextFieldDefaults.colors(
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.1f),
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                    )
                )
                Spacer(Modifier.height(8.dp))
                // The warning is shown in the theme's error colour. It is display text only; the
                // dialog enforces nothing about abusive reports.
                Text("恶意举报会被降权，请勿乱用。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                enabled = detail.trim().isNotEmpty(),
                onClick = {
                    val reason = selected.code
                    val detailStr = detail.trim()
                    onSubmit(reason, detailStr)
                }
            ) { Text("提交") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * 拉黑弹窗
 * @param onDismiss 关闭弹窗回调
 * @param onSubmit 提交回调，补充说明为空白时传 null
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockUserDialog(
    onDismiss: () -> Unit,
    onSubmit: (reasonCode: String, detail: String?) -> Unit
) {
    // This state is separate from the report dialog's state, although the layout is the same.
    // Changing one dialog's state or menu logic does not affect the other.
    var expanded by remember { mutableStateOf(false) }
    // Defaults to the first option, as in the report dialog, so an untouched dropdown confirms
    // with the code "spam".
    var selected by remember { mutableStateOf(defaultReasonOptions.first()) }
    // Optional text. On confirm it is trimmed and blank results become null, so "  " sends null
    // and " note " sends "note".
    var detail by remember { mutableStateOf("") }

    // Dismissal works as in the report dialog: outside taps, back and the cancel button all call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("拉黑用户") },
        text = {
            Column {
                Text("请选择拉黑原因", color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei)
                Spacer(Modifier.height(8.dp))
                // Same toggle behaviour as the report menu: every tap on the anchor reverses the
                // flag.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // Display-only field showing the selected label. The reason can change only
                    // through the menu items below.
                    TextField(
                        readOnly = true,
                        value = selected.label,
                        onValueChange = {},
                        label = { Text("拉黑原因", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            focusedLabelColor = MaterialTheme.colorScheme.primary,
                            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            focusedTextColor = MaterialTheme.colorScheme.onSurface,
                            unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                        ),
                        textStyle = LocalTextStyle.current.copy(fontFamily = wqyMicrohei)
                    )
                    // An outside tap closes the menu and keeps the current selection.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        defaultReasonOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label, fontFamily = wqyMicrohei) },
                                onClick = {
                                    selected = option
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Unlike the report dialog's field, this one has no heading above it, and the
                // confirm button does not depend on it. Empty input is allowed.
                TextField(
                    value = detail,
                    onValueChange = { detail = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("可选，补充说明") },
                    colors = TextFieldDefaults.colors(
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.1f),
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                    )
                )
                Spacer(Modifier.height(8.dp))
                // This notice only describes an effect. The dialog itself hides nothing, and any
                // real blocking happens in whatever the caller does inside onSubmit.
                Text("对方将无法看到你的动态，也不会收到你的消息提醒。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val reason = selected.code
                    // 空白说明传 null
                    val detailStr = detail.trim().ifBlank { null }
                    onSubmit(reason, detailStr)
                }
            ) { Text("确认拉黑") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
