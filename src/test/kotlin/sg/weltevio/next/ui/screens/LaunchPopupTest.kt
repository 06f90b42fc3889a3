package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.StandInRule

/** Home's automatic update check and the launch popup, as a signed-in user meets them on start. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class LaunchPopupTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun homeShowsTheNewerVersionThenTheLaunchPopupWhichOpensPro() {
        // The update dialog's title carries this version string.
        backend.store.latestVersion = "0.9.17"
        backend.store.latestVersionNotes = "新的同频信封"
        // A popup is a map whose cta_action "open_pro" makes its button open Pro.
        backend.store.popups += mapOf("oid" to "popup1", "title" to "Pro 限时优惠", "body" to "年卡八折", "cta_action" to "open_pro")
        // The user's oid is kept to filter the event log.
        val oid = backend.createUser("13800000071", "password123", "小满").oid
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000071", "password123").getOrThrow() }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("同意"), 15_000)
            compose.onNodeWithText("同意").performClick()
            compose.waitUntilAtLeastOneExists(hasText("使用帮助"), 15_000)
            compose.onNodeWithText("知道了").performClick()

            // The update dialog comes first; the popup waits until it is closed.
            compose.waitUntilAtLeastOneExists(hasText("发现新版本 0.9.17"), 15_000)
            // While the update dialog is up, no node shows the popup's title.
            assertEquals(0, compose.onAllNodes(hasText("Pro 限时优惠")).fetchSemanticsNodes().size)
            compose.onNodeWithText("取消").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Pro 限时优惠"), 15_000)
            // Tapping the popup's button closes the popup and starts the Pro page.
            compose.onNodeWithText("立即开通").performClick()
            compose.waitUntilDoesNotExist(hasText("Pro 限时优惠"), 15_000)

            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(ProActivity::class.java.name, started.component?.className)
                // The Pro page learns where it was opened from through this extra.
                assertEquals("launch_popup", started.getStringExtra("membership_entry_source"))
            }
        }
        // The stand-in got each report (sent one by one, in no fixed order).
        compose.waitUntil(15_000) { events(oid).size == 3 }
        // These are compared as sets because the order is not fixed. With a size of 3 and three
        // distinct pairs expected, a repeated event would shrink the set and fail.
        assertEquals(
            setOf("update_notice_shown" to "0.9.17", "popup" to "shown", "popup" to "confirmed"),
            events(oid).toSet(),
        )
    }

    private fun events(oid: String) = synchronized(backend.store) {
        // For example, {type: popup, event: shown} gives ("popup", "shown"), and {type:
        // update_notice_shown, version: 0.9.17} gives ("update_notice_shown", "0.9.17").
        backend.store.events.filter { it["user"] == oid && it["type"] in setOf("update_notice_shown", "popup") }.map { it["type"] to (it["event"] ?: it["version"]) }
    }
}
