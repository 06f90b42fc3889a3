package sg.weltevio.next.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Pairs a fill colour with its onFill colour; equality compares both by value.
 */
data class ThemeFill(val fill: Color, val onFill: Color)
