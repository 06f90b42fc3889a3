/*
 * Draws LucidIcon.Pin through AppIcon at 20 dp, stroke width 1.6 and onSurfaceVariant tint, with
 * no content description; these settings match PinOffIcon, so swapping the two keeps the same
 * size.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

@Composable
internal fun PinIcon() {
    AppIcon(
        imageVector = LucidIcon.Pin,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        strokeWidth = 1.6f,
    )
}
