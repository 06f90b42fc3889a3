/*
 * Holds the set of colors used by the moment detail screen, along with an isDark flag carried
 * alongside them.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

internal data class MomentDetailVisualTheme(
    val background: Color,
    val card: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val divider: Color,
    val inputBg: Color,
    val isDark: Boolean,
)
