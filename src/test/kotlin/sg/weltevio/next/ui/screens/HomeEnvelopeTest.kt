package sg.weltevio.next.ui.screens

import android.app.Activity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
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
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.ui.start.StandInRule

/** An envelope of matches opened from home: its moments read, one lit, refilled. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class HomeEnvelopeTest {
    private val standIn = StandInRule(onboardingChat = false)
    /**
     * This is a getter, so standIn.backend is read on each use and not at construction, before the
     * rule has run.
     */
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun anEnvelopeFromHomeIsReadLitAndRefilled() {
        // Publishing matches three diaries at once, so the fourth is left for the refill.
        repeat(4) { index ->
            val stranger = backend.createUser("1370000008$index", "password123", "同路$index")
            // The strangers use the phones 13700000080 to 13700000083, and each diary starts with
            // the user's own text below.
            backend.request(stranger.token, "POST", "api/v1/diary/create/", mapOf("content" to "下雨天在窗边听歌，第${index}首"))
        }
        val me = backend.createUser("13800000081", "password123", "小满")
        backend.request(me.token, "POST", "api/v1/diary/create/", mapOf("content" to "下雨天在窗边听歌"))
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000081", "password123").getOrThrow() }

        ActivityScenario.launch(MainActivity::class.java).use { home ->
            waitFor(hasText("同意"))
            compose.onNodeWithText("同意").performClick()
            waitFor(hasText("使用帮助"))
            compose.onNodeWithText("知道了").performClick()
            waitFor(hasText("为你找到了 3 条同频，请查收"))
            // The envelope is the clickable node showing "3", its count of matches.
            compose.onNode(hasClickAction() and hasText("3")).performClick()

            lateinit var opened: android.content.Intent
            // Home started the detail for a result; the shadow records that intent, which is
            // launched here and later answered.
            home.onActivity { opened = shadowOf(it).nextStartedActivityForResult.intent }
            // Launching for a result makes detail.result readable once the detail finishes.
            val detail = ActivityScenario.launchActivityForResult<EnvelopeDetailActivity>(opened)
            waitFor(hasText("1 / 3"))
            compose.onNodeWithText("点亮").performClick()
            waitFor(hasText("同路", substring = true))
            // Paging on reads the other two, then reaches the refill page.
            val pager = SemanticsMatcher.keyIsDefined(SemanticsActions.PageLeft)
            for (page in 2..4) {
                compose.onNode(pager).performTouchInput { swipeLeft() }
                // On the fourth swipe the page index passes the count: 4 is capped to 3, so the
                // wait is for "3 / 3" while the refill page comes up.
                waitFor(hasText("${page.coerceAtMost(3)} / 3"))
            }
            // The node described "滑动到同频续杯" also has the text 续杯 and a click action, so it is
            // excluded to leave onNode one match.
            val refill = hasText("续杯") and hasClickAction() and !hasContentDescription("滑动到同频续杯")
            waitFor(refill)
            compose.onNode(refill).performClick()
            // The first refill adds the fourth stranger's diary, and the count becomes "4 / 4".
            waitFor(hasText("4 / 4"))
            // The day's free refill is used: the sheet offers a video, and once the stand-in
            // confirms it the refill runs again (with nothing new left to match).
            compose.onNode(pager).performTouchInput { swipeLeft() }
            waitFor(refill)
            compose.onNode(refill).performClick()
            waitFor(hasText("看视频解锁"))
            compose.onNodeWithText("看视频解锁").performClick()
            compose.watchTheAdVideo(detail)
            waitFor(hasText("暂时没有更多同频了，过一会儿再来看看"))
            // Two refills are recorded for this user: the free one and the one unlocked by the
            // video.
            assertEquals(2, backend.store.refills.values.count { it.userOid == me.oid })

            detail.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // detail.result is polled inside runCatching while the looper steps, until the back
            // press has finished the detail.
            compose.waitOnLooper { runCatching { detail.result }.isSuccess }
            assertEquals(Activity.RESULT_OK, detail.result.resultCode)
            // The shadow does not pass the result on, so home receives it by hand, with the same
            // intent it started.
            home.onActivity { shadowOf(it).receiveResult(opened, Activity.RESULT_OK, detail.result.resultData) }
            // Every moment, the refilled one too, was read; the envelope is cleared away.
            waitFor(hasText("这里还没有信封"))
        }
        val mine = backend.store.moments.values.filter { it.userOid == me.oid }
        // Expected: four moments, all four read, and one liked, the one lit on the first page.
        assertEquals(listOf(4, 4, 1), listOf(mine.size, mine.count { it.read }, mine.count { it.liked }))
    }

    /**
     * Polls through waitOnLooper, so the looper clock moves between checks.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitOnLooper { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}
