/*
 * Draws a back-arrow icon button that plays a long-press haptic pulse and then calls the supplied
 * back callback; unlike the account-security variant, it sets no tint and keeps the icon's default
 * content color.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

@Composable
fun DeleteAccountBackButton(
    haptic: HapticFeedback,
    onNavigateBack: () -> Unit,
) {
    IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onNavigateBack() }) {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
    }
}
