/*
 * Shows the title 确认删除 (confirm deletion) for the delete confirmation. It matches the color and
 * font of DiaryCardDeleteDialogText but is bold, which sets it apart from that body text.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardDeleteDialogTitle {
    @Composable
    fun invoke() {
        Text(
            "确认删除",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }
}
