/*
 * Follows the first-run tour once the onboarding chat resumes at its last step and the first post
 * is published. The backend is prepared over HTTP: two other users post, a phone is verified and
 * every onboarding answer is sent. The pending token and phone are then written to
 * ChatOnboardingStore before MainActivity starts. The test taps through the envelope, the detail
 * screen it opens, the finale, the chat tab's tips and the pull on home, each time waiting on the
 * main looper's clock. Last, it checks the milestones the backend recorded for the session, in
 * order.
 */
package sg.weltevio.next.ui.screens.onboarding

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.ui.screens.EnvelopeDetailActivity
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.ui.start.StandInRule

/**
 * The first-run tour after the onboarding chat's first post: the match arrives, is opened,
 * lit and greeted, the detail closed, the finale; then, home left blank, the pull tip.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class OnboardingTourTest {
    private val standIn = StandInRule(onboardingChat = true)
    /**
     * A getter, so the backend is read from the rule each time it is used.
     */
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    /**
     * standIn wraps compose, so it is set up first and torn down last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun theTourFollowsTheFirstPostFromItsMatchToThePullTip() {
        val stranger = backend.createUser("13700000091", "password123", "阿远")
        post(stranger.token, "想在这里认识同频的人，周末喜欢宅在家听歌")
        post(backend.createUser("13700000092", "password123", "阿青").token, "今天吃了一碗牛肉面")
        // An earlier chat answered everything up to the self-introduction.
        val phone = "13900000091"
        // A check followed by a verify with the code just issued yields a session token without a
        // password login.
        backend.request(null, "POST", "api/v1/auth/phone/check/", mapOf("phone" to phone))
        val token = backend.request(null, "POST", "api/v1/auth/phone/verify_code/", mapOf("phone" to phone, "code" to backend.lastCode(phone)))
            .getAsJsonObject("data").get("token").asString
        // Each answer must come back with code 0; the tag rounds follow separately, each with a
        // round name.
        listOf("name" to "小满", "age_band" to "00", "password" to "password123", "color" to "green", "gender" to "F",
            "mbti" to "INFP", "source" to "friend", "invite" to "SKIP").forEach { (field, value) -> answer(token, mapOf("field" to field, "value" to value)) }
        listOf("night" to "music", "weekend" to "home", "mood" to "alone").forEach { (round, value) ->
            answer(token, mapOf("field" to "tag", "round" to round, "value" to value))
        }
        // The application is loaded lazily; this call creates it before the pending token and
        // phone are written.
        ApplicationProvider.getApplicationContext<NextApplication>()
        ChatOnboardingStore.pendingToken = token
        ChatOnboardingStore.pendingPhone = phone

        ActivityScenario.launch(MainActivity::class.java).use { home ->
            waitFor(hasText("同意"))
            compose.onNodeWithText("同意").performClick()
            waitFor(hasText("看起来很不错！发布！"))
            compose.onNodeWithText("看起来很不错！发布！").performClick()

            // The match arrives on home with the envelope in the spotlight.
            waitFor(hasText("点开看看～"))
            assertNotNull(OnboardingTour.envelopeBounds)
            // Taps the clickable node showing 1. Home starts the detail for a result, which
            // Robolectric only records.
            compose.onNode(hasClickAction() and hasText("1")).performClick()
            lateinit var opened: Intent
            home.onActivity { opened = shadowOf(it).nextStartedActivityForResult.intent }
            // The recorded intent is launched by hand so that the detail screen really runs.
            val detail = ActivityScenario.launchActivityForResult<EnvelopeDetailActivity>(opened)
            waitFor(hasText("想知道 TA 是谁吗？点亮它！"))
            compose.onNodeWithText("点亮").performClick()
            // The greeting written for this match fills the reply.
            waitFor(hasText("好像也写出了我的心情", substring = true))
            compose.onNodeWithText("发送").performClick()
            waitFor(hasText("看到最后一篇啦，看完点左上角的 ✕ 关闭就好～"))
            detail.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // detail.result throws until the activity has finished, so the wait retries until
            // reading it succeeds.
            waitOnLooper { runCatching { detail.result }.isSuccess }
            // Delivers the detail's result to home as the system would; the detail scenario is
            // then closed.
            home.onActivity { shadowOf(it).receiveResult(opened, detail.result.resultCode, detail.result.resultData) }
            detail.close()

            waitFor(hasText("祝你在这里找到真实的自己。"))
            compose.onNodeWithText("知道啦").performClick()
            // The tour step goes null once the finale is dismissed.
            waitOnLooper { OnboardingTour.step == null }

            // The chat tab's page tips come first.
            compose.onNodeWithText("聊天").performClick()
            waitFor(hasText("这里是聊天～"))
            // The number of tips is not fixed here, so the loop taps 下一个 until 知道啦 appears, idling
            // the looper after each tap.
            while (compose.onAllNodes(hasText("知道啦")).fetchSemanticsNodes().isEmpty()) {
                compose.onNodeWithText("下一个").performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            compose.onNodeWithText("知道啦").performClick()
            // Home, left and found blank again, offers the pull tip; a pull ends it.
            compose.onNodeWithText("首页").performClick()
            waitFor(hasText("就在这里——往下拉！"))
            // A swipe from 200 px below the top of the root to 200 px above its bottom.
            compose.onRoot().performTouchInput { swipeDown(startY = top + 200f, endY = bottom - 200f) }
            waitFor(hasText("拉到啦！新的同频都装在这个信封里～"))
            // Each step is reported to the stand-in as it is reached.
            val milestones = backend.store.users.getValue(backend.store.sessions.getValue(token)).milestones
            // Milestones arrive asynchronously, so the test waits for all six before checking
            // their order.
            waitOnLooper { milestones.size == 6 }
            assertEquals(listOf("echo_arrived", "echo_opened", "lit", "greeted", "done", "pulled"), milestones)
        }
    }

    private fun post(token: String, content: String) =
        assertEquals(0, backend.request(token, "POST", "api/v1/diary/create/", mapOf("content" to content)).get("code").asInt)

    private fun answer(token: String, body: Map<String, String>) =
        assertEquals(0, backend.request(token, "POST", "api/v1/onboarding/answer/", body).get("code").asInt)

    private fun waitFor(matcher: SemanticsMatcher) = waitOnLooper { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The tour's lines and timers run on the main looper's clock, which moves on while waiting. */
    private fun waitOnLooper(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
}
