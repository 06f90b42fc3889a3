package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendStandIn

/** The settings hub (the drawer) as a signed-in user opens it from home. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsDrawerTest {
    // The drawer's coroutines resume on the main thread, as on a device (its toasts need a looper).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var user: SignedInUser

    @Before
    fun signIn() {
        user = SignedInUser(backend, "13800000031")
    }

    @Test
    fun drawerKeepsItsRowsAndChecksForUpdates() {
        user.open(SettingsPageActivity.Page.ROOT)
        compose.waitUntilAtLeastOneExists(hasText("主题色"), 10_000)
        listOf("账号与安全", "默认可见范围", "导出我的动态", "帮助", "更新日志", "用户协议", "登出").forEach {
            compose.onNodeWithText(it).performScrollTo()
        }

        // The stand-in's latest version is the app's own, so a manual check finds nothing newer.
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "已是最新版本"
        }
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
