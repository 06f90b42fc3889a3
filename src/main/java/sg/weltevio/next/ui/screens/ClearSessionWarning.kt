/*
 * Renders a fixed warning that clearing the feedback session is irreversible.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ClearSessionWarning() {
    // Color comes from the current MaterialTheme scheme, not a fixed value.
    Text(
        text = "确认后会清空这次反馈会话（session）中已整理的内容和预览，之后可以重新开始。此操作无法撤销。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = wqyMicrohei
    )
}
