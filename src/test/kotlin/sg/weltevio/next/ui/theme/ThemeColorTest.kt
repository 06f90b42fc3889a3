/*
 * Writes "green" into theme_prefs, initialises ThemeStore from it, and checks that NextApkTheme's
 * primary colour equals the non-classic fill for that colour. It then checks that switching to
 * "cyan" recolours the composed theme and is still selected after a fresh init.
 */
package sg.weltevio.next.ui.theme

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.data.local.ThemeStore

/** The primary colour every screen draws with comes from the colour stored in theme_prefs. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ThemeColorTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun storedColourIsThePrimaryOfNextApkTheme_andAChangeRecolours() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit writes the preference synchronously, so ThemeStore.init reads "green" on the next
        // line.
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit()
            .putString("app_primary_color_id", "green").commit()
        ThemeStore.init(context)

        var primary = Color.Unspecified
        compose.setContent { NextApkTheme { primary = MaterialTheme.colorScheme.primary } }
        compose.waitForIdle()
        assertEquals(themeFill(ThemeStore.resolveThemeColor("green"), classic = false).fill, primary)

        // The change runs on the idle UI thread, and waitForIdle then lets the recomposition
        // update primary before it is compared.
        compose.runOnIdle { ThemeStore.updateColorById("cyan") }
        compose.waitForIdle()
        assertEquals(themeFill(ThemeStore.resolveThemeColor("cyan"), classic = false).fill, primary)
        // The choice is kept for the next start.
        ThemeStore.init(context)
        assertEquals("cyan", ThemeStore.getSelectedColorId())
    }
}
