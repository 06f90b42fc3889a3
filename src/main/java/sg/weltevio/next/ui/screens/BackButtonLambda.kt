/*
 * Draws a back icon button that can be called like a composable function. A tap runs long-press
 * haptic feedback and then the supplied navigate-back callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import sg.weltevio.next.ui.icons.AppIcons

internal class BackButtonLambda(private val haptic: HapticFeedback, private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The haptic feedback runs before the navigation callback is called.
        IconButton(onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onNavigateBack()
        }) {
            Icon(AppIcons.Back, contentDescription = null)
        }
    }
}
