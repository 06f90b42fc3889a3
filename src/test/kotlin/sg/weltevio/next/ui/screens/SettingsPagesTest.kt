/*
 * Checks each settings page by working its controls and then confirming the effect where the app
 * keeps it: in the process-wide ThemeStore or HomeModeStore, or on BackendStandIn through the
 * user's own API calls and its store. A page that opens another is closed with use and the next
 * page is launched from the intent Robolectric recorded, through launchStarted. Each test signs in
 * a fresh account numbered from a class-wide counter, since the backend keeps every account across
 * the class's tests. Waits for server-side results poll the backend rather than the UI, because
 * the pages report some saves only by toast or not at all.
 */
package sg.weltevio.next.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sg.weltevio.next.MainActivity
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.local.AppFontScale
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.ThemeStore
import stub.backend.BackendStandIn

/**
 * The settings pages, each opened from its row of the settings hub, against the stand-in. Each test
 * closes its pages, so that no sheet of one is left animating into the next.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsPagesTest {
    // The pages' coroutines resume on the main thread, as on a device (their toasts need a looper).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    /**
     * A new account per test, made in signIn.
     */
    private lateinit var user: SignedInUser
    /**
     * Kept because the deletion page asks for the account's own number.
     */
    private lateinit var phone: String

    @Before
    fun signIn() {
        // The counter starts at zero and is raised before use, so the first test gets 1101
        // appended, an 11-digit number, and each later test the next one.
        phone = "1380000${1100 + accounts.incrementAndGet()}"
        user = SignedInUser(backend, phone)
    }

    @Test
    fun appearanceModeAndHapticsAreKept() {
        user.open(SettingsPageActivity.Page.ROOT).use {
            compose.waitUntilShown(hasText("外观模式"), 10_000)
            compose.onNodeWithText("外观模式").performClick()
            compose.onNodeWithText("暗黑").performClick()
            // 暗黑 shown as the chosen value once the sheet closes.
            compose.waitUntilShown(hasText("暗黑"), 10_000)
            // ThemeStore is a global object, so the choice is read straight from it.
            assertEquals(AppThemeMode.DARK, ThemeStore.appThemeMode.value)

            // Compared with the value before the tap, so the test holds whichever state haptics
            // start in.
            val haptics = ThemeStore.hapticEnabled.value
            compose.onNodeWithText("触感反馈").performScrollTo().performClick()
            compose.waitOnMainLooper { ThemeStore.hapticEnabled.value != haptics }
        }
    }

    @Test
    fun theLabSwitchesAreSavedOnTheServer() {
        user.open(SettingsPageActivity.Page.ROOT).use {
            compose.waitUntilShown(hasText("表达者模式"), 10_000)
            // The expected mode is the opposite of the current one, in the lowercase form the
            // server returns.
            val mode = if (HomeModeStore.homeMode.value == HomeMode.EXPRESSER) "listener" else "expresser"
            compose.onNodeWithText("表达者模式").performScrollTo().performClick()
            compose.waitOnMainLooper { me().get("home_mode").asString == mode }

            compose.onNodeWithText("启用「拉一拉」").performScrollTo().performClick()
            // One tap is expected to leave pull disabled on the server.
            compose.waitOnMainLooper { me().get("enable_pull").asString == "disabled" }
        }
    }

    @Test
    fun aMemberFontOpensTheProPageForAFreeUserWhileAStandardOneApplies() {
        compose.openFromSettings(user, "字体").use {
            compose.waitUntilShown(hasText("思源宋体"), 10_000)
            val before = ThemeStore.appFontOption.value
            compose.onNodeWithText("思源宋体").performScrollTo().performClick()
            // startedIntent consumes the recorded start, so the Pro page is not launched and later
            // checks start clean.
            assertEquals(ProActivity::class.java.name, startedIntent().component?.className)
            assertEquals(before, ThemeStore.appFontOption.value)

            // A standard font other than the current one, so that applying it changes the stored
            // value.
            val standard = if (before == AppFontOption.SYSTEM_DEFAULT) AppFontOption.BUILT_IN else AppFontOption.SYSTEM_DEFAULT
            // onFirst because the name can appear on more than one node.
            compose.onAllNodesWithText(standard.displayName).onFirst().performScrollTo().performClick()
            // The choice is written once the apply animation has shown (the page's clock runs on).
            compose.waitUntil(5_000) {
                // Each poll moves the main looper's clock on by 100 ms so the apply animation can
                // end.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                ThemeStore.appFontOption.value == standard
            }
        }
    }

    @Test
    fun aFontSizeIsKept() {
        compose.openFromSettings(user, "字体").use {
            compose.waitUntilShown(hasText("字号缩放"), 10_000)
            // This row starts a separate page; the font page is closed before it is launched.
            compose.onNodeWithText("字号缩放").performScrollTo().performClick()
        }
        launchStarted().use {
            // Any scale other than the current one, so the wait below sees a change.
            val other = AppFontScale.entries.first { it != ThemeStore.appFontScale.value }
            compose.waitUntilShown(hasText(other.displayName), 10_000)
            compose.onNodeWithText(other.displayName).performClick()
            compose.waitOnMainLooper { ThemeStore.appFontScale.value == other }
        }
    }

    @Test
    fun aProUsersDefaultAudienceForNewDiariesIsSaved() {
        // Pro is granted on the backend, then the app reloads user info so its own copy says Pro
        // before the page opens.
        backend.grantPro(user.oid)
        runBlocking { user.app.authRepository.userInfo(true).getOrThrow() }
        user.open(SettingsPageActivity.Page.DIARY_AUDIENCE).use {
            compose.waitUntilShown(hasText("保存默认范围"), 10_000)
            compose.onNodeWithText("私密").performClick()
            compose.onNodeWithText("保存默认范围").performClick()
            // The saved audience is read from the user's record in the backend's store, under its
            // lock.
            compose.waitOnMainLooper { synchronized(backend.store) { backend.store.users.getValue(user.oid).defaultAudience.closed } }
        }
    }

    @Test
    fun visibilityLimitsAreSavedAndABlockedUserIsUnblocked() {
        val other = backend.createUser("13800001199", "password123", "阿远")
        // The block is made through the API, not the UI, so the list has one entry to remove.
        backend.request(user.token, "POST", "api/v1/user/block/", mapOf("target_user_oid" to other.oid, "reason" to "骚扰"))

        compose.openFromSettings(user, "隐私设置").use {
            compose.waitUntilShown(hasText("好友可见篇数"), 10_000)
            compose.onNodeWithText("好友可见篇数").performClick()
            compose.onNodeWithText("最近 3 篇").performClick()
            compose.onNodeWithText("Save").performClick()
            // ?. because the field may be missing until a limit is set.
            compose.waitOnMainLooper { me().get("friend_visible_diary_count")?.asInt == 3 }
            // 黑名单 starts its own page, launched once this one is closed.
            compose.onNodeWithText("黑名单").performClick()
        }
        launchStarted().use {
            compose.waitUntilShown(hasText("阿远"), 10_000)
            compose.onNodeWithText("解除拉黑").performClick()
            compose.onNodeWithText("确认解除").performClick()
            // Unblocked when the user's block list on the server is empty.
            compose.waitOnMainLooper { blocks() == 0 }
        }
    }

    @Test
    fun thePhoneNumberChangesWithTheCodeSentToTheNewNumber() {
        openAccountPage("修改手机号").use {
            compose.waitUntilShown(hasSetTextAction(), 10_000)
            val fields = compose.onAllNodes(hasSetTextAction())
            // The first field takes the password and the second the new number.
            fields[0].performTextInput("password123")
            fields[1].performTextInput("13800001188")
            compose.onNodeWithText("下一步").performClick()
            compose.waitUntilShown(hasText("请输入验证码"), 10_000)
            // The password and number are locked once the code is sent: the code's is the one field left.
            compose.onNode(hasSetTextAction()).performTextInput(backend.lastCode("13800001188")!!)
            compose.onNodeWithText("确认修改").performClick()
            // The server stores the number in E.164 form with the +86 prefix.
            compose.waitOnMainLooper { me().get("phone_e164").asString == "+8613800001188" }
        }
    }

    @Test
    fun anAccountDeletionIsFiledAndTheUserLoggedOut() {
        openAccountPage("注销帐号").use {
            compose.waitUntilShown(hasSetTextAction(), 10_000)
            val fields = compose.onAllNodes(hasSetTextAction())
            // The form asks for the account's own number and password.
            fields[0].performTextInput(phone)
            fields[1].performTextInput("password123")
            compose.onNodeWithText("确认注销").performClick()
            compose.waitOnMainLooper { ShadowToast.getTextOfLatestToast() == "注销申请提交成功" }
            // Logged out, the app returns to its start.
            compose.waitOnMainLooper { shadowOf(user.app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
            // The session is cleared as part of logging out.
            assertNull(runBlocking { user.app.userStore.session.first() })
        }
    }

    @Test
    fun pushIsSwitchedOffOnTheServer() {
        compose.openFromSettings(user, "推送设置").use {
            compose.waitUntilShown(hasText("允许消息推送"), 10_000)
            // The page also shows the lit-only notification row.
            compose.onNodeWithText("仅点亮通知").assertExists()
            compose.onNodeWithText("允许消息推送").performClick()
            compose.waitOnMainLooper {
                // Push counts as off only once the server's preferences say so.
                !backend.request(user.token, "GET", "api/v1/push/preferences/").getAsJsonObject("data").get("push_enabled").asBoolean
            }
        }
    }

    @Test
    fun aboutCopiesTheQqGroupNumber() {
        compose.openFromSettings(user, "关于 53Hz").use {
            compose.waitUntilShown(hasText("QQ 官群"), 10_000)
            compose.onNodeWithText("QQ 官群").performClick()
            compose.waitUntilShown(hasText("1000000001"), 10_000)
            compose.onNodeWithText("1000000001").performClick()
            // The clipboard is read right after the tap, with no wait.
            val clip = (user.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            assertEquals("1000000001", clip!!.getItemAt(0).text)
        }
    }

    /** 账号与安全, then its [row]'s page. */
    private fun openAccountPage(row: String) = compose.openFromSettings(user, "账号与安全").use {
        compose.waitUntilShown(hasText(row), 10_000)
        compose.onNodeWithText(row).performClick()
        // use closes the account hub once the row's page is started; that page, launched from the
        // recorded intent, is what the caller closes.
        launchStarted()
    }

    /**
     * The signed-in user's profile as the server holds it, taken from data.user.
     */
    private fun me(): JsonObject =
        backend.request(user.token, "POST", "api/v1/user/info/").getAsJsonObject("data").getAsJsonObject("user")

    /**
     * How many users this user has blocked on the server.
     */
    private fun blocks(): Int =
        backend.request(user.token, "POST", "api/v1/user/blocks/").getAsJsonObject("data").getAsJsonArray("blocks").size()

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        // Shared by all tests of the class, so account numbers never repeat within it.
        private val accounts = java.util.concurrent.atomic.AtomicInteger()
    }
}
