/*
 * Draws the Pin glyph at 20 dp with a 1.6 stroke and an onSurfaceVariant tint. This is the same
 * styling as the edit and visibility icons, so only the glyph differs.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal object DiaryCardPinIcon {
    @Composable
    fun invoke() {
        AppIcon(
            LucidIcon.Pin,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
        )
    }
}
