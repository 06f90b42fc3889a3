package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendStandIn

/** Youth mode from its row of the settings hub: on at once, off only with the account's password. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Robolectric's default screen: on a taller one a Compose Dialog holding a text field never idles.
class YouthModeSettingsTest {
    // The page's coroutines resume on the main thread, as on a device (its toasts need a looper).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    @Test
    fun youthModeHidesSocialFeaturesAndTurnsOffOnlyWithThePassword() {
        val user = SignedInUser(backend, "13800001201")
        compose.openFromSettings(user, "青少年模式").use {
            compose.waitUntilShown(hasText("开启青少年模式"), 10_000)
            compose.onNodeWithText("开启青少年模式").performClick()
            compose.waitUntilShown(hasText("已开启"), 10_000)
            compose.waitOnMainLooper { runBlocking { !user.app.authRepository.socialEnabled.first() } }

            compose.onNodeWithText("关闭青少年模式").performClick()
            compose.waitUntilShown(hasText("确认关闭"), 10_000)
            val (phone, password) = compose.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
            phone.performTextInput("13800001201")
            password.performTextInput("wrong-password")
            compose.onNodeWithText("确认关闭").performClick()
            // The stand-in refuses the password: youth mode stays on.
            compose.waitOnMainLooper { ShadowToast.getTextOfLatestToast() != null }
            compose.onNodeWithText("已开启").assertExists()

            password.performTextReplacement("password123")
            compose.onNodeWithText("确认关闭").performClick()
            compose.waitUntilShown(hasText("未开启"), 10_000)
            compose.waitOnMainLooper { runBlocking { user.app.authRepository.socialEnabled.first() } }
        }
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
