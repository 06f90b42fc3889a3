/*
 * Draws the bold "确认删除留言" (confirm deleting the message) heading in onSurface color and the
 * wqyMicrohei font, as a fixed title with no parameters.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ConfirmDeleteTitle() {
    Text(
        text = "确认删除留言",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei,
    )
}
