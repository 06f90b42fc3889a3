/*
 * Opens DiaryDetailActivity by its extra_diary_oid extra as a second account reading another
 * account's diary, against the backend that StandInRule runs. Each test creates both users and the
 * diary on the backend, then logs the app in as the reader before launch. The first test lights
 * the diary and expects the lit state and a line naming the author. It then posts a comment and
 * confirms it on the backend through api/v1/diary/info/. The second test stops the compose clock
 * so the first frame can be checked before any load finishes, then checks again once the diary
 * shows.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

/** A diary's detail as a reader opens it: its text, then lighting it and leaving a comment. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class DiaryDetailActivityTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun aReaderSeesTheDiaryLightsItAndComments() {
        // The author is only used for backend requests through its token; the app itself logs in
        // as the reader below.
        val author = backend.createUser("13800000041", "password123", "海边")
        backend.createUser("13800000042", "password123", "路人")
        // The diary's oid is read from the create reply and passed to the activity as its extra.
        val diaryOid = backend.request(author.token, "POST", "api/v2/diary/create/", mapOf("content" to "今天的海很蓝"))
            .getAsJsonObject("data").getAsJsonObject("diary").get("oid").asString
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000042", "password123").getOrThrow() }

        ActivityScenario.launch<DiaryDetailActivity>(
            Intent(app, DiaryDetailActivity::class.java).putExtra("extra_diary_oid", diaryOid)
        ).use {
            compose.waitUntilShown(hasText("今天的海很蓝"), 15_000)

            // Lighting turns the button into 已点亮 and adds a line naming the author by the nickname
            // given at creation.
            compose.onNodeWithText("点亮").performClick()
            compose.waitUntilShown(hasText("已点亮"), 15_000)
            compose.waitUntilShown(hasText("点亮了 海边 的动态"), 15_000)

            // The comment input is the only node that accepts text.
            compose.onNode(hasSetTextAction()).performTextInput("写得真好")
            compose.onNodeWithContentDescription("Send").performClick()
            // Once sent, the field empties and the reloaded comments show it.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // Exactly one node with the comment text means it shows once, and is not left in
                // the field as well as in the list; the 写评论... placeholder coming back shows the
                // field was cleared.
                compose.onAllNodes(hasText("写得真好")).fetchSemanticsNodes().size == 1 &&
                    compose.onAllNodes(hasText("写评论...")).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Read with the author's token after the scenario has closed, so the check is on what the
        // backend stored.
        val comments = backend.request(author.token, "POST", "api/v1/diary/info/", mapOf("diary_oid" to diaryOid))
            .getAsJsonObject("data").getAsJsonArray("comments")
        // single() also requires that exactly one comment exists.
        assertEquals("写得真好", comments.single().asJsonObject.get("content").asString)
    }

    @Test
    fun aReaderGetsNoOwnerMenuBeforeTheirAccountHasLoaded() {
        val author = backend.createUser("13800000043", "password123", "山间")
        backend.createUser("13800000044", "password123", "读者")
        val diaryOid = backend.request(author.token, "POST", "api/v2/diary/create/", mapOf("content" to "山里起雾了"))
            .getAsJsonObject("data").getAsJsonObject("diary").get("oid").asString
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000044", "password123").getOrThrow() }

        // The first frame has neither the diary nor the signed-in account yet.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<DiaryDetailActivity>(
            Intent(app, DiaryDetailActivity::class.java).putExtra("extra_diary_oid", diaryOid)
        ).use {
            // With the clock stopped, the menu must be absent on the very first frame.
            compose.onNodeWithContentDescription("更多").assertDoesNotExist()
            // Starting the clock again lets the diary and the reader's account load.
            compose.mainClock.autoAdvance = true
            compose.waitUntilShown(hasText("山里起雾了"), 15_000)
            // Still absent once loaded, because the signed-in reader is not the author.
            compose.onNodeWithContentDescription("更多").assertDoesNotExist()
        }
    }
}
