/*
 * Builds the centred top app bar of the font settings screen, with a fixed title and a
 * FontSettingsBackButton as the navigation icon. The button gets the same haptic and
 * onNavigateBack this bar holds. The container is painted with pageBackground so the bar matches
 * the page behind it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

private class FontSettingsTopBar(
    private val pageBackground: Color,
    private val haptic: HapticFeedback,
    private val onNavigateBack: () -> Unit
) {
    /**
     * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = "字体",
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Default
                )
            },
            navigationIcon = { FontSettingsBackButton(haptic, onNavigateBack)() },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageBackground)
        )
    }
}
