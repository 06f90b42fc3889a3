/*
 * Renders the dialog's cancel button, which hides the dialog by clearing the shared
 * showDeleteConfirmDialog flag and is disabled while isDeletingRejected is true.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 删除确认对话框的关闭按钮内容
 */
internal class DeleteConfirmButtonContent(
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val isDeletingRejected: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the state object, so the lambda is rebuilt only when a different MutableState
        // is passed in.
        val onClick = remember(showDeleteConfirmDialog) {
            {
                showDeleteConfirmDialog.value = false
            }
        }
        TextButton(
            onClick = onClick,
            enabled = !isDeletingRejected.value
        ) {
            Text("取消")
        }
    }
}
