package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Equality compares both id and color.
 */
internal data class ThemeColorPreset(
    val id: String,
    val color: Color
)
