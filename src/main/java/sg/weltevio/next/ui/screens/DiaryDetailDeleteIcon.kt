package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

/**
 * Delete icon tinted with the theme error colour, unlike the edit and visibility icons, to set the
 * action apart.
 */
internal val diaryDetailDeleteIcon: @Composable () -> Unit = {
    AppIcon(
        imageVector = LucidIcon.Delete,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.error,
        strokeWidth = 1.6f
    )
}
