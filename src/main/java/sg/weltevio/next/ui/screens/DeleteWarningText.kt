/*
 * Shows the fixed warning "删除后这条留言将无法恢复。", that a deleted message cannot be restored, in onSurface
 * color with wqyMicrohei.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun DeleteWarningText() {
    Text(
        text = "删除后这条留言将无法恢复。",
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = wqyMicrohei,
    )
}
