/*
 * Lets a dialog window draw behind transparent system bars and sets light or dark bar icons,
 * rerunning whenever the window or either flag changes.
 */
package sg.weltevio.next.ui.components

import android.graphics.Color
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun ConfigureEdgeToEdgeDialogWindow(
    lightStatusBars: Boolean,
    lightNavigationBars: Boolean,
) {
    val view = LocalView.current
    val parent = view.parent
    // Null outside a dialog, in which case the effect changes nothing.
    val window = (parent as? DialogWindowProvider)?.window

    DisposableEffect(window, lightStatusBars, lightNavigationBars) {
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // The contrast-enforcement setters exist from API 29; turning them off stops the
            // system adding a scrim behind the transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = lightStatusBars
                isAppearanceLightNavigationBars = lightNavigationBars
            }
        }
        // Nothing is reverted on dispose.
        onDispose {}
    }
}
