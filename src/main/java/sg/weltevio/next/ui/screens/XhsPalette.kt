/*
 * Groups the named colours a screen draws with; as a data class, palettes with equal colours
 * compare equal.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

data class XhsPalette(
    val page: Color,
    val paper: Color,
    val yellow: Color,
    val pink: Color,
    val green: Color,
    val ink: Color,
    val inkSoft: Color,
    val line: Color,
    val tape: Color,
    val accent: Color,
    val success: Color,
)
