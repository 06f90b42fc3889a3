/*
 * Draws a back-arrow icon button tinted with the theme's onBackground color; a click plays a
 * long-press haptic pulse and then calls the supplied back callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

@Composable
fun AccountSecurityBackButton(
    haptic: HapticFeedback,
    onNavigateBack: () -> Unit,
) {
    // The pulse is requested before the callback runs, so it is issued before any navigation
    // starts.
    IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onNavigateBack() }) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
}
