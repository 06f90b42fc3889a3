/*
 * Wraps a back-arrow icon button that gives haptic feedback and then calls the navigate-back
 * callback it was given.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft

internal class AboutIconButton(
    private val haptic: HapticFeedback,
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    fun Content() {
        // The haptic feedback runs before onNavigateBack, so it still fires even if navigating
        // removes this screen.
        IconButton(
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onNavigateBack()
            },
            content = {
                Icon(FeatherIcons.ArrowLeft, contentDescription = "返回")
            },
        )
    }
}
