package sg.weltevio.next.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.ui.start.StandInRule

/** The pull gesture on home past the daily quota, unlocked by a rewarded video. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class HomePullTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun aPullPastTheQuotaIsUnlockedByAConfirmedVideoAndPullsAgain() {
        val stranger = backend.createUser("13800000072", "password123", "阿远")
        backend.request(stranger.token, "POST", "api/v1/diary/create/", mapOf("content" to "下班路上遇见一只橘猫"))
        val me = backend.createUser("13800000071", "password123", "小满")
        // Today's free pulls were used earlier.
        repeat(3) { backend.store.useToday(me.oid, "pull") }
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000071", "password123").getOrThrow() }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("同意")
            compose.onNodeWithText("同意").performClick()
            waitFor("使用帮助")
            compose.onNodeWithText("知道了").performClick()
            // The wait is for the help dialog to be gone, so the swipe lands on home and not on
            // the dialog.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("使用帮助")).fetchSemanticsNodes().isEmpty() }

            // The drag runs from 200 px below the root's top to 200 px above its bottom, a long
            // downward pull.
            compose.onRoot().performTouchInput { swipeDown(startY = top + 200f, endY = bottom - 200f) }
            waitFor("今日拉一拉已用完")
            compose.onNodeWithText("看视频解锁").performClick()

            // The plain video plays to its end and is closed; the stand-in confirms the reward.
            compose.watchTheAdVideo(scenario)
            compose.waitOnLooper { ShadowToast.getTextOfLatestToast() == "为你发现了新内容" }
            // showedToast searches every toast shown, since the unlock toast came before the
            // latest one.
            assertEquals(true, ShadowToast.showedToast("已解锁 3 次拉一拉"))
            // The single match is the stranger's diary.
            waitFor("为你找到了 1 条同频，请查收")
            // Three pulls unlocked, one of them used.
            assertEquals(2, backend.store.balance(me.oid, "PULL"))
        }
    }

    private fun waitFor(text: String) = compose.waitOnLooper { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits while the main looper's clock moves on, as the ad's timers and the replies need. */
internal fun ComposeTestRule.waitOnLooper(condition: () -> Boolean) = waitUntil(15_000) {
    // Each poll lets 50 ms of main-looper time pass, so delayed work posted there can run before
    // the condition is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

/** The stand-in SDK's video over [scenario]'s activity plays to its end and is closed. */
internal fun ComposeTestRule.watchTheAdVideo(scenario: ActivityScenario<*>) {
    // Written inside the onActivity lambda, so it is held outside the wait.
    var close: View? = null
    waitOnLooper {
        // The close control is found as any TextView in the window's tree whose text is exactly
        // "Close".
        scenario.onActivity { activity -> close = activity.window.decorView.find { it is TextView && it.text == "Close" } }
        close != null
    }
    // Three seconds of looper time pass before the click, so the video plays to its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    // The wait returns only once close is set, and times out otherwise, so the !! holds here.
    close!!.performClick()
}

/**
 * Depth-first, pre-order: this view if it matches, else the first match among its children in
 * index order, else null.
 */
private fun View.find(match: (View) -> Boolean): View? = when {
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}
