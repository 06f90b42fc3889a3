/*
 * Draws the Visibility glyph in the shared card-icon style: a 20 dp square, a 1.6 stroke and an
 * onSurfaceVariant tint. Changing any of these here alone would make it differ from the other card
 * icons.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal object DiaryCardVisibilityIcon {
    @Composable
    fun invoke() {
        AppIcon(
            LucidIcon.Visibility,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
        )
    }
}
