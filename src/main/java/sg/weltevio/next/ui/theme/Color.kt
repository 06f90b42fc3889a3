/*
 * Holds the app's colour constants as Compose Color values built from ARGB literals, and every
 * literal here has an alpha of 0xFF, so all of them are fully opaque. Base, accent, text and
 * surface colours come first. Then come thirteen numbered themes, and each theme has one theme
 * colour, a two-stop gradient list and four Dream shades. Last come aliases that point to values
 * declared earlier in the file, so they share those values and are not copies.
 */
package sg.weltevio.next.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Primary = Color(0xFF000000)
val PrimaryDark = Color(0xFF333333)
val PrimaryLight = Color(0xFFF5F5F5)

val MaleColor = Color(0xFF6F8FA8)
val FemaleColor = Color(0xFFC98AA5)

val AccentYellow = Color(0xFFF1E6C8)
val AccentGreen = Color(0xFF8FAEA3)

val TextPrimary = Color(0xFF1F2933)
val TextSecondary = Color(0xFF6B7280)

/**
 * Background is its own literal, so changing PrimaryLight leaves Background unchanged.
 */
val Background = Color(0xFFF5F5F5) // Same as PrimaryLight

val Surface = Color(0xFFFFFFFF)
val Divider = Color(0xFFE2E6EA)

// Additional colors for UI components
val LightYellow = Color(0xFFF7F8F6)

// Modern "Date With Dreams" Themes
// 1. Dreamy Brown (Coffee Cream)
val ThemeBrown = Color(0xFFB78482)
/**
 * Each Gradient list has exactly two stops, and they are read in list order, first then second; a
 * list built from this one still has two stops.
 */
val GradientBrown = listOf(Color(0xFFE8B8B7), Color(0xFFC48E8C))
val DreamBrown1 = Color(0xFFF3E5DC)
val DreamBrown2 = Color(0xFFE0B0A8)
val DreamBrown3 = Color(0xFFD6C0B3)
/**
 * DreamBrown4 has the same literal as ThemeGrey, and the first stop of GradientBrown matches
 * DreamPurple2; they are separate literals, so editing one does not change the other.
 */
val DreamBrown4 = Color(0xFFA69E8F)

// 2. Dreamy Sakura (Pastel Pink)
val ThemeSakura = Color(0xFFFFB7C5)
val GradientSakura = listOf(Color(0xFFFFD1DC), Color(0xFFE8A0AF))
val DreamSakura1 = Color(0xFFFFF0F5)
val DreamSakura2 = Color(0xFFE6E6FA)
/**
 * DreamSakura3 repeats the first stop of GradientSakura, just as DreamLemon4 repeats the first
 * stop of GradientLemon.
 */
val DreamSakura3 = Color(0xFFFFD1DC)
val DreamSakura4 = Color(0xFFFFE4E1)

// 3. Dreamy Rose (Deep Sakura)
val ThemeRose = Color(0xFFBA798D)
val GradientRose = listOf(Color(0xFFD6949E), Color(0xFFA65C66))
val DreamRose1 = Color(0xFFFDEEF2)
val DreamRose2 = Color(0xFFD8BFD8)
val DreamRose3 = Color(0xFFC88CA0)
val DreamRose4 = Color(0xFFF4C2C2)

// 4. Dreamy Lemon
val ThemeLemon = Color(0xFFFCE883)
val GradientLemon = listOf(Color(0xFFFFFACD), Color(0xFFF0E68C))
val DreamLemon1 = Color(0xFFFFFFF0)
val DreamLemon2 = Color(0xFFC1E1C1)
val DreamLemon3 = Color(0xFFFFE4B5)
val DreamLemon4 = Color(0xFFFFFACD)

// 5. Dreamy Purple
val ThemePurple = Color(0xFF857EA6)
val GradientPurple = listOf(Color(0xFFA694CA), Color(0xFF78669F))
val DreamPurple1 = Color(0xFFFAE0DD)
val DreamPurple2 = Color(0xFFE8B8B7)
val DreamPurple3 = Color(0xFFA9A4C8)
val DreamPurple4 = Color(0xFF90ADC5)

// 6. Dreamy Cyan
val ThemeCyan = Color(0xFF87CEEB)
val GradientCyan = listOf(Color(0xFFB0E0E6), Color(0xFF87CEFA))
val DreamCyan1 = Color(0xFFF0FFFF)
val DreamCyan2 = Color(0xFFE6E6FA)
val DreamCyan3 = Color(0xFFAFDCEC)
val DreamCyan4 = Color(0xFFE0FFFF)

// 7. Dreamy Blue
val ThemeBlue = Color(0xFF5B7C99)
val GradientBlue = listOf(Color(0xFF7DA8C9), Color(0xFF4A7A9E))
val DreamBlue1 = Color(0xFFE6F2F5)
val DreamBlue2 = Color(0xFFE6E6FA)
val DreamBlue3 = Color(0xFFB0C4DE)
val DreamBlue4 = Color(0xFFDCDCDC)

// 8. Dreamy Green
val ThemeGreen = Color(0xFF9CAD98)
val GradientGreen = listOf(Color(0xFFB5C9C0), Color(0xFF7DA89B))
val DreamGreen1 = Color(0xFFF5F5DC)
val DreamGreen2 = Color(0xFFE6E6FA)
val DreamGreen3 = Color(0xFF8FAEA3)
/**
 * DreamGreen3 has the same literal as AccentGreen, declared near the top of the file.
 */
val DreamGreen4 = Color(0xFFE0EEE0)

// 9. Dreamy Grey (Minimalist)
val ThemeGrey = Color(0xFFA69E8F)
val GradientGrey = listOf(Color(0xFFE0E0E0), Color(0xFFBDBDBD))
val DreamGrey1 = Color(0xFFF5F5F5)
val DreamGrey2 = Color(0xFFD8BFD8)
val DreamGrey3 = Color(0xFFF5DEB3)
val DreamGrey4 = Color(0xFFD3D3D3)

// 10. Dreamy Red
val ThemeRed = Color(0xFFFF3269)
val GradientRed = listOf(Color(0xFFFF6B95), Color(0xFFE61E50))
val DreamRed1 = Color(0xFFFFF0F5)
val DreamRed2 = Color(0xFFFFD1DC)
val DreamRed3 = Color(0xFFFF85A2)
val DreamRed4 = Color(0xFFFF4D7D)

// 11. Dreamy DeepBlue (Deep Sky)
val ThemeDeepBlue = Color(0xFF007AFF)
val GradientDeepBlue = listOf(Color(0xFF5AC8FA), Color(0xFF0056D2))
val DreamDeepBlue1 = Color(0xFFEBF5FF)
val DreamDeepBlue2 = Color(0xFFCCE5FF)
val DreamDeepBlue3 = Color(0xFF66B2FF)
val DreamDeepBlue4 = Color(0xFF3399FF)

// 12. Dreamy DeepGreen (Deep Forest)
val ThemeDeepGreen = Color(0xFF34C759)
val GradientDeepGreen = listOf(Color(0xFF4CD964), Color(0xFF28A745))
val DreamDeepGreen1 = Color(0xFFEBFBF0)
val DreamDeepGreen2 = Color(0xFFD3F5E1)
val DreamDeepGreen3 = Color(0xFF7DDF9B)
val DreamDeepGreen4 = Color(0xFF52D37A)

// 13. Dreamy DeepPurple
val ThemeDeepPurple = Color(0xFF6E6BFE)
val GradientDeepPurple = listOf(Color(0xFF9592FF), Color(0xFF4A47E6))
val DreamDeepPurple1 = Color(0xFFF0F0FF)
val DreamDeepPurple2 = Color(0xFFDEDDFF)
val DreamDeepPurple3 = Color(0xFFBDBBFF)
val DreamDeepPurple4 = Color(0xFF9C99FF)

// Consistent aliases for Primary use
val ThemePink = ThemePurple
val ThemeOrange = ThemeRose
val MorandiBlue = ThemeBlue
val MorandiGreen = ThemeGreen
val MorandiRose = ThemeBrown
val MorandiGrey = ThemeGrey
/**
 * The gradient aliases hold the same List instances as GradientRose and GradientBrown, so they are
 * identical by reference as well as by content.
 */
val GradientOrange = GradientRose
val GradientPink = GradientBrown
/**
 * DreamPink1 to DreamPink4 map one for one onto the four shades of theme 5, DreamPurple1 to
 * DreamPurple4.
 */
val DreamPink1 = DreamPurple1
val DreamPink2 = DreamPurple2
val DreamPink3 = DreamPurple3
val DreamPink4 = DreamPurple4
