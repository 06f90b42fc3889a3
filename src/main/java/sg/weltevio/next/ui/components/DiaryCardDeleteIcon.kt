/*
 * Draws the Delete glyph at 20 dp with a 1.6 stroke, tinted in the error color. Its size and
 * stroke match the edit, pin and visibility icons, so only the glyph and tint differ.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal object DiaryCardDeleteIcon {
    @Composable
    fun invoke() {
        AppIcon(
            LucidIcon.Delete,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error,
            strokeWidth = 1.6f
        )
    }
}
