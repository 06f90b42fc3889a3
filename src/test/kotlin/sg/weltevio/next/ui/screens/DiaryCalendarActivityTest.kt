/*
 * Drives DiaryCalendarActivity under Robolectric against the backend that StandInRule runs, once
 * with the is_pro extra false and once with it true. Each test first creates an account and logs
 * the app in through signIn, and only then calls launch. The locked test checks that the unlock
 * button starts ProActivity. The Pro test grants Pro on the backend and posts one diary, then
 * waits for the current month heading and clicks today's cell to reach that diary and its count
 * line.
 */
package sg.weltevio.next.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.StandInRule
import stub.backend.BackendStandIn

/** The diary calendar as the profile opens it: locked without Pro, a month and its days with Pro. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class DiaryCalendarActivityTest {
    private val standIn = StandInRule(onboardingChat = false)
    /**
     * A getter, so the backend is read when a test uses it, after the rule chain has started, and
     * not when the test class is built.
     */
    private val backend get() = standIn.backend
    // Effects resume on the main thread after a reply, as on a device.
    private val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Creates an account on the backend, then logs the app's authRepository in as that account and
     * blocks until the login finishes; getOrThrow makes a failed login fail here rather than show
     * up later as a timed-out wait.
     */
    private fun signIn(phone: String): BackendStandIn.Account {
        val account = backend.createUser(phone, "password123", "日历")
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login(phone, "password123").getOrThrow() }
        return account
    }

    /**
     * Launches the calendar with the is_pro extra set to the caller's flag; callers close the
     * scenario with use, so the activity is torn down before the test ends.
     */
    private fun launch(isPro: Boolean) = ActivityScenario.launch<DiaryCalendarActivity>(
        Intent(ApplicationProvider.getApplicationContext(), DiaryCalendarActivity::class.java).putExtra("is_pro", isPro)
    )

    @Test
    fun withoutProTheCalendarIsLockedAndLeadsToMembership() {
        signIn("13800000051")
        launch(isPro = false).use {
            // Waits up to 15 s for the Pro notice, which is shown only on the locked screen.
            compose.waitUntilAtLeastOneExists(hasText("动态日历是 PRO 功能"), 15_000)
            compose.onNodeWithText("解锁日历").performClick()
            // The click's navigation is read from the application's shadow as the next started
            // activity, and its component must name ProActivity.
            val next = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(ProActivity::class.java.name, next.component?.className)
        }
    }

    @Test
    fun withProTodayOpensItsDiaries() {
        val account = signIn("13800000052")
        // Pro is granted and the diary is posted before launch, so the calendar's first load
        // already holds today's entry.
        backend.grantPro(account.oid)
        backend.request(account.token, "POST", "api/v2/diary/create/", mapOf("content" to "日历上的一天"))
        val today = LocalDate.now()
        launch(isPro = true).use {
            // The heading is built from today's date, so a year Y and month 3 would give "Y年3月".
            compose.waitUntilAtLeastOneExists(hasText("${today.year}年${today.monthValue}月"), 15_000)
            // The day's cell in the month grid; the footprint's month cells also carry counts.
            compose.onAllNodes(hasText("${today.dayOfMonth}") and hasClickAction() and !hasText("月", substring = true))
                .onFirst()
                .performClick()
            // Clicking the day lists its diaries, so the posted text must appear.
            compose.waitUntilAtLeastOneExists(hasText("日历上的一天"), 15_000)
            // One diary and zero images, matching the single text-only post made above.
            compose.onNodeWithText("1 条动态 · 0 张图片").assertExists()
        }
    }
}
