/*
 * Draws the Edit glyph at 20 dp with a 1.6 stroke. It is tinted onSurfaceVariant, so it reads as a
 * neutral action next to the error-tinted delete icon.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal object DiaryCardEditIcon {
    @Composable
    fun invoke() {
        AppIcon(
            LucidIcon.Edit,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
        )
    }
}
