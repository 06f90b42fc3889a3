/*
 * Keeps the edited remark in local Compose state and hands it to onConfirm only when Save is
 * tapped. Cancel, back or a tap outside calls onDismiss and discards the edit.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 设置好友备注。A blank value clears the remark; the caller saves whatever onConfirm receives.
 */
@Composable
fun EditRemarkDialog(
    initialRemark: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The remember has no key, so a later initialRemark does not reset the text while the dialog
    // stays composed.
    var remark by remember { mutableStateOf(initialRemark) }
    // Save passes the trimmed text, so "  Ann " arrives as "Ann" and all-space input arrives as an
    // empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("设置备注", fontFamily = wqyMicrohei) },
        text = {
            OutlinedTextField(
                value = remark,
                onValueChange = { remark = it },
                singleLine = true,
                placeholder = EditRemarkDialogSingletons.remarkPlaceholder,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(remark.trim()) }) { Text("保存", fontFamily = wqyMicrohei) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", fontFamily = wqyMicrohei) }
        },
    )
}
