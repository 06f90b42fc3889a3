/*
 * Back-button content for the theme colour settings screen. It is an IconButton whose click first
 * performs a long-press haptic and then calls onNavigateBack. Its icon comes from a shared
 * composable lambda.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class ThemeColorSettingsBackButtonContent(
    private val haptic: HapticFeedback,
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered per haptic and callback pair, so the IconButton receives the same lambda on
        // every recomposition until either input changes.
        val onClick = remember(haptic, onNavigateBack) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onNavigateBack()
            }
        }
        IconButton(
            onClick = onClick,
            content = ComposableSingletonsThemeColorSettingsScreenKt.lambda2,
        )
    }
}
