package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.TextSecondary

/**
 * Dark mode uses the theme's onSurfaceVariant; light mode uses the fixed TextSecondary colour.
 */
@Composable
internal fun CancelReplyIcon(isDark: Boolean) {
    Icon(
        Icons.Default.Close,
        "Cancel reply",
        tint = if (isDark) MaterialTheme.colorScheme.onSurfaceVariant else TextSecondary,
    )
}
