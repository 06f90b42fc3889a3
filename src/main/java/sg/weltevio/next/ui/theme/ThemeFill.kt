package sg.weltevio.next.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import sg.weltevio.next.data.local.ThemeStore

/**
 * Pairs a fill colour with its onFill colour; equality compares both by value.
 */
data class ThemeFill(val fill: Color, val onFill: Color)

/**
 * Minimum contrast for white text/icons on a fill.
 */
private const val MinWhiteTextContrast = 3.0f

/**
 * The fill to use for a given theme colour: palette colours as they are
 * (three of them with a fixed fill of their own); any other colour itself
 * when it already carries white comfortably, otherwise darkened in HSL -
 * hue and saturation held - until that holds.
 */
fun themeFillColor(themeColor: Color): Color {
    // Palette colours are matched by their id, so a palette entry keeps its designed fill even
    // when white text on it would fall below the contrast minimum.
    when (ThemeStore.colorIdForColor(themeColor)) {
        // The palette's own fill for these three.
        "lemon" -> return Color(0xFFA8860A)
        "sakura" -> return Color(0xFFE26D88)
        "cyan" -> return Color(0xFF2F8DBA)
        // Colours outside the palette fall through to the contrast check.
        null -> {}
        // Other palette colours are used as they are.
        else -> return themeColor
    }
    // White contrast is 1.05 / (L + 0.05), so reaching 3.0 needs relative luminance L of at most
    // 0.30.
    if (whiteTextContrast(themeColor) >= MinWhiteTextContrast) return themeColor
    val hsl = floatArrayOf(0f, 0f, 0f)
    ColorUtils.colorToHSL(themeColor.toArgb(), hsl)
    var lightness = hsl[2]
    while (lightness > 0f) {
        // Steps of 0.01 take at most 100 passes. The clamp stops exactly at 0, which is black and
        // gives contrast 21.
        lightness = (lightness - 0.01f).coerceAtLeast(0f)
        val darker = Color(ColorUtils.HSLToColor(floatArrayOf(hsl[0], hsl[1], lightness)))
        if (whiteTextContrast(darker) >= MinWhiteTextContrast) return darker
    }
    return Color.Black
}

/** The WCAG contrast ratio of white on [color], 1 (no contrast) to 21. */
private fun whiteTextContrast(color: Color): Float = 1.05f / (color.luminance() + 0.05f)

/** The [ThemeFill] for [themeColor] in the given colour treatment. */
fun themeFill(themeColor: Color, classic: Boolean): ThemeFill =
    if (classic) {
        // Classic keeps the chosen colour as the fill and switches the text between black and
        // white. The other treatment keeps white text and darkens the fill.
        ThemeFill(fill = themeColor, onFill = readableOnColor(themeColor))
    } else {
        ThemeFill(fill = themeFillColor(themeColor), onFill = Color.White)
    }

/**
 * The more readable on-colour for [color]: pure black above a luminance
 * of 0.52, pure white otherwise.
 */
fun readableOnColor(color: Color): Color = if (color.luminance() > 0.52f) Color.Black else Color.White

/** The [ThemeFill] for the currently applied app preferences. */
fun appThemeFill(): ThemeFill = themeFill(ThemeStore.appPrimaryColor.value, ThemeStore.themeClassic.value)
