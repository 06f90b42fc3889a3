/*
 * Renders a back-arrow icon button that passes the haptic and its enabled flag to
 * triggerProfileHaptic before calling onNavigateBack.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

@Composable
private fun UserProfileScreenBackButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    onNavigateBack: () -> Unit
) {
    // The handler is cached across recompositions and is rebuilt only when the haptic, the flag or
    // the navigation callback changes.
    val onClick = remember(haptic, hapticEnabled, onNavigateBack) {
        fun() {
            triggerProfileHaptic(haptic, hapticEnabled);
            onNavigateBack()
        }
    }
    IconButton(onClick = onClick) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
