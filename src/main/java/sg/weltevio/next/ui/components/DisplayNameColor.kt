/*
 * Chooses a name color from pro status and a color id.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color
import sg.weltevio.next.ui.theme.ThemeRed

internal fun resolveDisplayNameColor(
    isPro: Boolean,
    viewerNameColorId: String?,
    defaultColor: Color,
): Color {
    // Any id other than "black", null included, gives pro users ThemeRed.
    if (!isPro || viewerNameColorId == "black") {
        return defaultColor
    }
    return ThemeRed
}
