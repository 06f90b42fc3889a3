package sg.weltevio.next.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore

private val DarkBackground = Color(0xFF1C1C1E)
private val DarkSurface = Color(0xFF1C1C1E)
private val DarkSurfaceDim = Color(0xFF161618)
private val DarkSurfaceBright = Color(0xFF2C2C2E)
private val DarkSurfaceContainerLowest = Color(0xFF161618)
private val DarkSurfaceContainerLow = Color(0xFF1C1C1E)
private val DarkSurfaceContainer = Color(0xFF232325)
private val DarkSurfaceContainerHigh = Color(0xFF2C2C2E)
private val DarkSurfaceContainerHighest = Color(0xFF363638)
private val DarkSurfaceVariant = Color(0xFF2C2C2E)
private val DarkOnSurface = Color.White.copy(alpha = 0.92f)
private val DarkOnSurfaceVariant = Color(0xFFEBEBF5).copy(alpha = 0.6f)
private val DarkOutline = Color(0xFF545458).copy(alpha = 0.65f)
private val DarkOutlineVariant = Color(0xFF545458).copy(alpha = 0.36f)
private val DarkPrimaryContainer = Color(0xFF2C2C2E)
private val DarkOnPrimaryContainer = Color.White.copy(alpha = 0.92f)
private val DarkInverseSurface = Color(0xFFE5E5EA)
private val DarkInverseOnSurface = Color(0xFF1C1C1E)
private val DarkError = Color(0xFFFF453A)

/**
 * The dark palette (neutral dark grays). Primary is replaced by the
 * [ThemeFill] shade with its readable on-colour when the theme is built;
 * secondary, tertiary and error stay fixed.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = ThemeRed,
        onPrimary = Color.White,
        primaryContainer = DarkPrimaryContainer,
        onPrimaryContainer = DarkOnPrimaryContainer,
        secondary = PurpleGrey80,
        onSecondary = Color.White,
        tertiary = Pink80,
        onTertiary = Color.White,
        background = DarkBackground,                    // #1C1C1E
        onBackground = DarkOnSurface,                   // rgba(255,255,255,0.92)
        surface = DarkSurface,                          // #1C1C1E
        onSurface = DarkOnSurface,                      // rgba(255,255,255,0.92)
        surfaceVariant = DarkSurfaceVariant,            // #2C2C2E
        onSurfaceVariant = DarkOnSurfaceVariant,
        surfaceTint = Color.Transparent,
        inverseSurface = DarkInverseSurface,
        inverseOnSurface = DarkInverseOnSurface,
        error = DarkError,
        outline = DarkOutline,                          // #545458 with alpha
        outlineVariant = DarkOutlineVariant,            // #545458 with reduced alpha
        surfaceBright = DarkSurfaceBright,              // #2C2C2E
        surfaceContainer = DarkSurfaceContainer,        // #232325
        surfaceContainerHigh = DarkSurfaceContainerHigh, // #2C2C2E
        surfaceContainerHighest = DarkSurfaceContainerHighest, // #363638
        surfaceContainerLow = DarkSurfaceContainerLow,  // #1C1C1E
        surfaceContainerLowest = DarkSurfaceContainerLowest, // #161618
        surfaceDim = DarkSurfaceDim                     // #161618
    )

/**
 * The light palette.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = Primary,
        onPrimary = TextPrimary,
        primaryContainer = PrimaryLight,
        onPrimaryContainer = TextPrimary,
        secondary = AccentGreen,
        onSecondary = Color.White,
        tertiary = AccentYellow,
        onTertiary = TextPrimary,
        background = Background,
        onBackground = TextPrimary,
        surface = Surface,
        onSurface = TextPrimary,
        surfaceVariant = Color(0xFFF1F1F1),
        onSurfaceVariant = TextSecondary,
        outline = Color(0xFFB8B8B8),
        outlineVariant = Divider,
        surfaceContainer = Surface,
        surfaceContainerHigh = Surface,
        surfaceContainerHighest = Surface,
        surfaceContainerLow = Surface,
        surfaceContainerLowest = Surface,
        surfaceTint = Color.Transparent
    )

/**
 * App theme.
 *
 * Light/dark follows the Appearance preference ([AppThemeMode]); colour
 * follows the selected theme colour, so both update in real time. Dynamic
 * colour is used only when requested.
 */
@Composable
fun NextApkTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is off by default.
    dynamicColor: Boolean = false,
    // How the status-bar icons are drawn. null keeps the theme's own choice.
    lightStatusBars: Boolean? = null,
    content: @Composable () -> Unit
) {
    // Reading these values during composition ties recomposition to them. The fill is recalculated
    // only when the colour or treatment changes, which avoids rerunning the darkening loop on
    // every pass.
    val appPrimary = ThemeStore.appPrimaryColor.value
    val themeClassic = ThemeStore.themeClassic.value
    val themeFill = remember(appPrimary, themeClassic) { themeFill(appPrimary, themeClassic) }

    // Effective scheme: the Appearance preference (app-local theme
    // store) wins over the system setting, so the switch applies
    // in real time without waiting for the system UI mode to change.
    val useDarkTheme = when (ThemeStore.appThemeMode.value) {
        // The darkTheme parameter defaults to the system setting, so only SYSTEM defers to it.
        AppThemeMode.SYSTEM -> darkTheme
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }

    val colorScheme =
        when {
            // Dynamic color only when explicitly requested (not the default).
            dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                // Dynamic schemes take their colours from the system, so the theme fill and its
                // on-colour are not applied here.
                val context = LocalContext.current
                if (useDarkTheme) {
                    dynamicDarkColorScheme(context)
                } else {
                    dynamicLightColorScheme(context)
                }
            }

            /*
             * Primary carries the theme-driven shade with its readable
             * on-colour; the rest of each scheme stays fixed.
             */
            useDarkTheme -> DarkColorScheme.copy(
                primary = themeFill.fill,                                    // FAB, switches, progress
                onPrimary = themeFill.onFill
            )

            else -> LightColorScheme.copy(
                primary = themeFill.fill,
                onPrimary = themeFill.onFill
            )
        }

    // Make the status + navigation bars transparent so the content
    // draws edge-to-edge behind them.
    //
    // The contrast enforcer is turned off first: otherwise the system
    // draws a scrim that re-tints the supposedly transparent bars.
    //
    // An explicit colour overrides the transparent default for its bar.
    //
    // The overrides are read as snapshot state so the bars update in
    // place (SideEffect re-runs).
    val systemBarColor = ThemeStore.systemBarColorOverride.value
    // These values are read outside the SideEffect so that a change recomposes this function and
    // the effect runs again with the new values.
    val navigationBarColor = ThemeStore.navigationBarColorOverride.value
    val lightBarsOverride = ThemeStore.lightStatusBarsOverride.value
    val activityView = LocalView.current
    // The cast below needs an Activity context. Views in edit mode, such as layout previews, skip
    // the window setup.
    if (!activityView.isInEditMode) {
        SideEffect {
            val window = (activityView.context as Activity).window
            // A null override means a transparent bar, so the content shows behind it.
            window.statusBarColor = (systemBarColor ?: Color.Transparent).toArgb()
            window.navigationBarColor = (navigationBarColor ?: Color.Transparent).toArgb()
            // The contrast-enforcement flags exist only from API 29. Earlier versions just get the
            // colours set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
            // Light bars mean dark icons, which suit the light theme. The stored override beats
            // the theme. The lightStatusBars parameter beats both, but only for the status bar.
            val lightBars = lightBarsOverride ?: !useDarkTheme
            WindowCompat
                .getInsetsController(window, activityView)
                .isAppearanceLightStatusBars = lightStatusBars ?: lightBars
            WindowCompat
                .getInsetsController(window, activityView)
                .isAppearanceLightNavigationBars = lightBars
        }
    }

    // Scale the whole interface text by the Appearance "Interface size"
    // through LocalDensity.fontScale.
    val baseDensity = LocalDensity.current
    // Only fontScale is multiplied, so sp text grows while dp sizes stay the same. For example, a
    // system scale of 1.15 with a multiplier of 1.2 gives 1.38.
    val globalFontScale = ThemeStore.appFontScale.value.multiplier

    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * globalFontScale
        )
    ) {
        // MaterialTheme sits inside the density provider, so all themed text picks up the scaled
        // fontScale.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = appTypography(),
            content = content
        )
    }
}
