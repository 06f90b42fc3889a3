/*
 * Drives the feedback assistant's chat end to end against one BackendStandIn shared by the class,
 * moving between activities the way the system would: each tap that starts a page is read back
 * from Robolectric's record of started intents, and that intent is launched as a new
 * ActivityScenario. The first test files a ticket from the chat, reads it from the backend's
 * store, resolves it there, confirms the resolution in the reopened chat and replies in the
 * ticket's thread. The second opens a feedback session through the repository, follows NextStep as
 * an activity started for a result, and hands that result back to the chat by hand. Every read of
 * backend.store holds the store's monitor.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStandIn

/**
 * The official assistant (官方小客服) reached from the settings hub: a feedback ticket filed from the
 * chat, the team's reply in its thread, the resolution card, and the NextStep page it opens.
 * Robolectric's default screen: the NextStep opinion sheet holds a text field.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [sg.weltevio.next.ui.start.ReplyThreadToasts::class])
class ProductAssistantChatTest {
    /**
     * An empty rule launches nothing itself: it finds the Compose content of whichever activities
     * the scenarios have started.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aTicketIsFiledAnsweredInItsThreadAndConfirmedResolved() {
        // The backend lives for the whole class, so each test signs in with its own number.
        val user = SignedInUser(backend, "13800005201")
        // use closes the settings page once the chat's intent has been captured; the chat is
        // launched from that intent on its own below.
        val chatIntent = user.open(SettingsPageActivity.Page.ROOT).use { settings ->
            compose.waitUntilAtLeastOneExists(hasText("官方小客服"), 10_000)
            compose.onNodeWithText("官方小客服").performScrollTo().performClick()
            startedFrom(settings)
        }
        ActivityScenario.launch<ChatDetailActivity>(chatIntent).use {
            compose.waitUntilShown(hasText("你好，我是小客服。遇到问题或有建议都可以告诉我，我会整理成反馈交给团队。"), 10_000)
            compose.onNodeWithTag("chat_input").performTextInput("保存动态时会闪退")
            compose.onNodeWithTag("chat_send").performClick()
            // The card's buttons wait for the assistant's turn to end.
            compose.waitUntilShown(hasText("确认提交") and isEnabled(), 15_000)
            compose.onNodeWithText("确认提交").performScrollTo().performClick()
            // The ticket card links to the threads once the ticket list has it.
            compose.waitUntilShown(hasText("查看反馈记录"), 15_000)
            // The filed draft's preview can't be confirmed again.
            assertTrue(compose.onAllNodes(hasText("确认提交") and isEnabled()).fetchSemanticsNodes().isEmpty())
        }
        // single throws unless exactly one ticket belongs to this user, so filing twice, or not at
        // all, fails here.
        val ticket = synchronized(backend.store) { backend.store.tickets.values.single { it.userOid == user.oid } }
        assertEquals("保存动态时会闪退", ticket.draft.texts.single())

        // The ticket is resolved on the backend before the chat is launched again, so the new chat
        // loads the resolution card.
        backend.resolveTicket(ticket.ticketNo, "已修复，更新到最新版本就好了")
        // The same intent reopens the same chat, now showing the card for the resolved ticket.
        val threadsIntent = ActivityScenario.launch<ChatDetailActivity>(chatIntent).use { chat ->
            compose.waitUntilShown(hasText("反馈结果确认"), 10_000)
            compose.onNodeWithText("已解决").performScrollTo().performClick()
            compose.waitUntilShown(hasText("提交确认") and isEnabled(), 10_000)
            compose.onNodeWithText("提交确认").performScrollTo().performClick()
            compose.waitUntilShown(hasText("已保存"), 10_000)
            // ticket is the object taken from the store before the resolution; its status is read
            // again under the store's lock.
            assertEquals("resolved", synchronized(backend.store) { ticket.status })
            // The team's reply waits in the ticket's thread.
            compose.waitUntilShown(hasContentDescription("反馈记录") and hasText("1"), 10_000)
            compose.onNodeWithContentDescription("反馈记录").performClick()
            // The threads page that the 反馈记录 button started, launched below.
            startedFrom(chat)
        }
        ActivityScenario.launch<FeedbackThreadsActivity>(threadsIntent).use {
            compose.waitUntilShown(hasText("保存动态时会闪退"), 10_000)
            compose.onNodeWithText("保存动态时会闪退").performClick()
            compose.waitUntilShown(hasText("已修复，更新到最新版本就好了"), 10_000)
            // The thread page is expected to hold a single text field, so no tag is needed to find
            // it.
            compose.onNode(hasSetTextAction()).performTextInput("更新后好了，谢谢")
            compose.onNodeWithText("提交").performClick()
            // The reply counts only once the backend holds it as a message in the ticket's own
            // chat.
            compose.waitOnMainLooper(10_000) {
                synchronized(backend.store) { backend.store.messages.any { it.chatOid == ticket.chatOid && it.text == "更新后好了，谢谢" } }
            }
        }
    }

    @Test
    fun nextStepTakesAStanceAnOpinionAndALikeAndItsBetaRequestGetsAnAnswer() {
        val user = SignedInUser(backend, "13800005202")
        // Opens the session through the repository, skipping the settings hub; the chat's oid goes
        // into the extra ChatDetailActivity reads.
        val chatOid = runBlocking { user.app.productFeedbackRepository.openSession("settings_feedback_launcher").getOrThrow().chat.oid }
        val chatIntent = Intent(user.app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid)
        ActivityScenario.launch<ChatDetailActivity>(chatIntent).use { chat ->
            compose.waitUntilShown(hasText("下一步"), 10_000)
            compose.onNodeWithText("下一步").performClick()
            // 下一步 starts NextStep for a result; Robolectric only records that start, so it is
            // polled until it appears.
            var request: Intent? = null
            compose.waitOnMainLooper(10_000) {
                chat.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
                request != null
            }
            // launchActivityForResult keeps the activity's result, read once NextStep finishes.
            ActivityScenario.launchActivityForResult<NextStepActivity>(request!!).use { nextStep ->
                compose.waitUntilShown(hasText("动态支持语音"), 10_000)
                compose.onNodeWithText("动态支持语音").performClick()
                compose.waitUntilShown(hasText("支持"), 10_000)
                compose.onNodeWithText("支持").performClick()
                compose.waitUntilShown(hasText("已支持"), 10_000)

                // The proposal's page, not the chat under it.
                val detail = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and !hasTestTag("chat_messages")
                compose.onNode(detail).performScrollToNode(hasText("写看法"))
                compose.waitUntilShown(hasText("写看法") and isEnabled(), 10_000)
                // Its click action: under Robolectric a tap on the row that the scroll has just
                // brought in doesn't reach the button.
                compose.onNodeWithText("写看法").performSemanticsAction(SemanticsActions.OnClick)
                compose.waitUntilShown(hasText("匿名发表"), 10_000)
                // The chat under the proposal still holds its input, so that field is excluded.
                compose.onNode(hasSetTextAction() and !hasTestTag("chat_input")).performTextInput("很需要，走路时也能记")
                // The sheet opens half way on this screen, above its button.
                compose.onNodeWithText("匿名发表").performTouchInput { swipeUp() }
                compose.waitUntilShown(hasText("提交") and isEnabled(), 10_000)
                compose.onNodeWithText("提交").performClick()
                // The opinion sheet counts as closed once its 匿名发表 button has left the tree.
                compose.waitOnMainLooper(10_000) { compose.onAllNodes(hasText("匿名发表")).fetchSemanticsNodes().isEmpty() }

                compose.onNode(detail).performScrollToNode(hasText("很需要，走路时也能记"))
                // Requires exactly one 点赞 node; its description turns into 取消点赞 once the like is
                // stored.
                compose.onNodeWithContentDescription("点赞").performClick()
                compose.waitUntilShown(hasContentDescription("取消点赞"), 10_000)

                compose.onNode(detail).performScrollToNode(hasText("我要参与内测"))
                compose.onNodeWithText("我要参与内测").performClick()
                // Asking for the beta finishes NextStep; its result is read only after finishing
                // begins.
                compose.waitOnMainLooper(10_000) { var finishing = false; nextStep.onActivity { finishing = it.isFinishing }; finishing }
                // Robolectric does not deliver the result to the chat: the recorded start is taken
                // (consuming it) and its intent and the result are fed to the chat's
                // onActivityResult by hand.
                val result = nextStep.result
                chat.onActivity {
                    val started = shadowOf(it).nextStartedActivityForResult
                    shadowOf(it).receiveResult(started.intent, result.resultCode, result.resultData)
                }
            }
            // The chat's answer to the beta request, which the user then rates.
            compose.waitUntilShown(hasText("已为你登记内测，名额开放时我会在这里通知你。"), 15_000)
            compose.onNodeWithTag("chat_messages").performScrollToNode(hasText("有帮助"))
            compose.onNodeWithText("有帮助").performClick()
            compose.waitUntilShown(hasText("有帮助 · 已选"), 10_000)
        }
        // The backend's record of all three acts: the stance's first element is its kind, the
        // opinion lists the user among its likers, and a beta_signup event names the user.
        synchronized(backend.store) {
            val proposal = backend.store.proposals.single { it.title == "动态支持语音" }
            assertEquals("support", proposal.stances[user.oid]?.first)
            assertTrue(backend.store.opinions.single { it.proposalOid == proposal.oid }.likedBy.contains(user.oid))
            assertTrue(backend.store.events.any { it["type"] == "beta_signup" && it["user"] == user.oid })
        }
    }

    /** The activity [scenario]'s activity started last. */
    private fun startedFrom(scenario: ActivityScenario<*>): Intent {
        var started: Intent? = null
        // peekNextStartedActivity leaves the start recorded, so polling sees the same intent on
        // each pass until one exists.
        compose.waitOnMainLooper(10_000) {
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivity() }
            started != null
        }
        return started!!
    }

    /**
     * Both tests share this one backend, so users, tickets and events from one are still there in
     * the other.
     */
    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
