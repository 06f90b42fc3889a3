/*
 * Edit icon at 20 dp with a 1.6 stroke width, tinted onSurfaceVariant. Its null content
 * description marks it as decorative, so a surrounding control has to carry the accessible label.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal val diaryDetailEditIcon: @Composable () -> Unit = {
    AppIcon(
        imageVector = LucidIcon.Edit,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        strokeWidth = 1.6f
    )
}
