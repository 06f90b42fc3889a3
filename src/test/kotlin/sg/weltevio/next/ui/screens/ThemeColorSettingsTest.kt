/*
 * Opens the THEME settings page directly and checks that, without PRO, the custom hex entry is
 * absent while a PRO prompt shows. It then taps the cyan preset. The choice must reach ThemeStore
 * at once and reach the backend's user/info shortly after, which the test polls for up to ten
 * seconds.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.data.local.ThemeStore
import stub.backend.BackendStandIn

/** The theme colour page from the drawer's "主题色" row. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ThemeColorSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var user: SignedInUser

    @Before
    fun signIn() {
        user = SignedInUser(backend, "13800000033")
    }

    @Test
    fun aPresetIsAppliedAndSavedWhileTheCustomColourStaysLockedWithoutPro() {
        user.open(SettingsPageActivity.Page.THEME)
        // Waits up to ten seconds for the preset swatch, found by its content description.
        compose.waitUntilAtLeastOneExists(hasContentDescription("天青"), 10_000)
        compose.onNodeWithText("了解 PRO", substring = true).assertExists()
        compose.onNodeWithText("#RRGGBB").assertDoesNotExist()

        compose.onNodeWithContentDescription("天青").performClick()

        // Checked right after the click with no wait, so the local choice is expected to be set
        // synchronously.
        assertEquals("cyan", ThemeStore.getSelectedColorId())
        compose.waitUntil(10_000) {
            // Each poll re-reads user/info. A missing or JSON-null theme_color_id keeps the wait
            // going rather than failing it.
            val saved = backend.request(user.token, "POST", "api/v1/user/info/")
                .getAsJsonObject("data").getAsJsonObject("user").get("theme_color_id")
            saved != null && !saved.isJsonNull && saved.asString == "cyan"
        }
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
