package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private, so only this file can use it; equality compares both id and color.
 */
private data class ThemeColorPreset(
    val id: String,
    val color: Color
)
