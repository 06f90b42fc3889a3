package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.domain.model.DiaryAudience
import stub.backend.BackendStandIn

/** The settings pages as a signed-in user opens them, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class SettingsPageActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = BackendStandIn()
    private lateinit var app: NextApplication
    private lateinit var token: String
    private lateinit var userOid: String

    @Before
    fun signIn() = runBlocking {
        backend.start()
        app = ApplicationProvider.getApplicationContext()
        userOid = backend.createUser("13800000031", "password123", "小满").oid
        app.authRepository.login("13800000031", "password123").getOrThrow()
        token = app.userStore.session.first()!!.token
    }

    @After
    fun stop() = backend.stop()

    private fun open(page: SettingsPageActivity.Page): ActivityScenario<SettingsPageActivity> =
        ActivityScenario.launch(
            Intent(app, SettingsPageActivity::class.java).putExtra("extra_settings_page", page.name)
        )

    @Test
    fun drawerKeepsItsRowsAndChecksForUpdates() {
        open(SettingsPageActivity.Page.ROOT)
        compose.waitUntilAtLeastOneExists(hasText("主题色"), 10_000)
        listOf("账号与安全", "默认可见范围", "导出我的动态", "帮助", "更新日志", "用户协议", "登出").forEach {
            compose.onNodeWithText(it).performScrollTo()
        }

        // The stand-in's latest version is the app's own, so a manual check finds nothing newer.
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun logoutFromTheDrawerEndsTheSessionAndLeavesSettings() {
        val scenario = open(SettingsPageActivity.Page.ROOT)
        compose.waitUntilAtLeastOneExists(hasText("登出"), 10_000)

        compose.onNodeWithText("登出").performScrollTo().performClick()

        compose.waitUntil(10_000) { scenario.state == Lifecycle.State.DESTROYED }
        runBlocking {
            assertNull(app.userStore.session.first())
            assertNull(app.userStore.user.first())
        }
        // The server no longer knows the old token.
        assertNotEquals(0, backend.request(token, "POST", "api/v1/user/info/").get("code").asInt)
    }

    @Test
    fun themeColourPageAppliesAPresetAndLocksTheCustomColourWithoutPro() {
        open(SettingsPageActivity.Page.THEME)
        compose.waitUntilAtLeastOneExists(hasContentDescription("天青"), 10_000)
        // A non-Pro user sees the custom colour locked.
        compose.onNodeWithText("了解 PRO", substring = true).assertExists()
        compose.onNodeWithText("#RRGGBB").assertDoesNotExist()

        compose.onNodeWithContentDescription("天青").performClick()

        assertEquals("cyan", ThemeStore.getSelectedColorId())
        compose.waitUntil(10_000) {
            val user = backend.request(token, "POST", "api/v1/user/info/")
                .getAsJsonObject("data").getAsJsonObject("user")
            user.get("theme_color_id")?.takeUnless { it.isJsonNull }?.asString == "cyan"
        }
    }

    @Test
    fun exportPageWritesTheFileTheUserPicks() {
        backend.grantPro(userOid)
        runBlocking {
            app.authRepository.userInfo(forceRefresh = true).getOrThrow()
            app.diaryRepository.createDiary("春天的第一篇", DiaryAudience.allOpen()).getOrThrow()
        }
        val scenario = open(SettingsPageActivity.Page.DIARY_EXPORT)
        compose.waitUntilAtLeastOneExists(hasText("生成 TXT 备份"), 10_000)

        compose.onNodeWithText("生成 TXT 备份").performScrollTo().performClick()

        // The system "save as" screen is asked for, and the user picks a document.
        lateinit var request: Intent
        compose.waitUntil(15_000) {
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            started?.also { request = it } != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("我的动态.txt", request.getStringExtra(Intent.EXTRA_TITLE))
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.txt")
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(picked, saved)
        scenario.onActivity {
            shadowOf(it).receiveResult(
                shadowOf(it).nextStartedActivityForResult.intent,
                Activity.RESULT_OK,
                Intent().setData(picked),
            )
        }

        compose.waitUntilAtLeastOneExists(hasText("已保存 1 条动态。"), 10_000)
        assertTrue(saved.toString(Charsets.UTF_8.name()).contains("春天的第一篇"))
    }
}
