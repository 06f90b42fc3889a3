package sg.weltevio.next.ui.screens

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/**
 * A conversation as a signed-in user opens it from the chat list, against the backend stand-in:
 * sending, live messages, revoke and re-edit, report, block and unblock.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
// Robolectric's default screen: on a taller one (w411dp-h891dp) the block dialog, a Compose Dialog
// holding Material3 text fields, never gets idle under Robolectric.
@Config(shadows = [sg.weltevio.next.ui.start.ReplyThreadToasts::class])
class ChatDetailScreenTest {
    /**
     * An empty rule launches no activity of its own; it finds the Compose content of whichever
     * activity ActivityScenario starts in setup.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: NextApplication
    private lateinit var peer: BackendStandIn.Account
    private lateinit var chatOid: String
    /**
     * The unblock test replaces this with a relaunched scenario, and close() shuts whichever one
     * is current.
     */
    private lateinit var scenario: ActivityScenario<ChatDetailActivity>

    @Before
    fun openChat() = runBlocking {
        val suffix = (10_000_000 + accounts.incrementAndGet()).toString()
        app = ApplicationProvider.getApplicationContext()
        backend.createUser("139$suffix", "password123", "小满")
        peer = backend.createUser("137$suffix", "password123", "阿远")
        // Signs in through the app's repository so the activity opens as that user; getOrThrow
        // makes setup fail at once on an error result.
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        // This oid is both the activity's extra and the chat_oid the tests later query with the
        // peer's token.
        chatOid = app.chatRepository.openChat(peer.oid).getOrThrow().oid
        scenario = ActivityScenario.launch(
            Intent(app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid)
        )
        // The input field's appearance marks the screen as ready, and every test types or clicks
        // only after it.
        compose.waitUntilAtLeastOneExists(hasTestTag("chat_input"), 15_000)
    }

    @After
    fun close() {
        scenario.close()
        app.sseManager.disconnect()
    }

    @Test
    fun aTextMessageIsSentAndShownAsSent() {
        compose.onNodeWithTag("chat_input").performTextInput("今天的云很好看")
        compose.onNodeWithTag("chat_send").performClick()

        compose.waitUntilAtLeastOneExists(hasText("今天的云很好看"), 10_000)
        // The sent text must appear first, then the sending-state text must go within ten seconds,
        // and finally no node may show "!".
        compose.waitUntilDoesNotExist(hasText("发送中"), 10_000)
        compose.waitUntilDoesNotExist(hasText("!"), 1_000)
        // The peer's copy of the chat holds the message.
        val peerView = backend.request(peer.token, "GET", "api/v1/chats/messages/?chat_oid=$chatOid", null)
        assertTrue(peerView.toString().contains("今天的云很好看"))
    }

    @Test
    fun aMessageFromThePeerArrivesLive() {
        app.sseManager.connect()
        compose.waitUntil(10_000) { backend.openStreams(app.authRepository.getCachedCurrentUser()!!.oid) > 0 }

        backend.sendMessageAs(peer.oid, app.authRepository.getCachedCurrentUser()!!.oid, "在吗？")

        compose.waitUntilAtLeastOneExists(hasText("在吗？"), 10_000)
    }

    @Test
    fun anOwnMessageIsRevokedAndItsTextEditedAgain() {
        compose.onNodeWithTag("chat_input").performTextInput("明天见不了了")
        compose.onNodeWithTag("chat_send").performClick()
        compose.waitUntilAtLeastOneExists(hasText("明天见不了了"), 10_000)
        compose.waitUntilDoesNotExist(hasText("发送中"), 10_000)

        // The long press brings up the options holding the revoke text, which is waited for before
        // it is clicked.
        compose.onNodeWithText("明天见不了了").performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasText("撤回"), 5_000)
        compose.onNodeWithText("撤回").performClick()
        compose.waitUntilShown(hasText("你撤回了一条消息"), 10_000)
        // Re-editing must put the revoked text back, checked by a node that is both the input
        // field and holds that text.
        compose.onNodeWithText("重新编辑").performClick()

        compose.waitUntilShown(hasTestTag("chat_input") and hasText("明天见不了了"), 5_000)
        val peerView = backend.request(peer.token, "GET", "api/v1/chats/messages/?chat_oid=$chatOid", null).toString()
        // The peer's reply must mark the message revoked and no longer carry its text.
        assertTrue(peerView.contains("\"status\":\"revoked\"") && !peerView.contains("明天见不了了"))
    }

    @Test
    fun thePeerIsReportedThenBlockedFromTheMenuAndTheChatCloses() {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("举报").performClick()
        // While the menu item and the dialog's button both carry this text, two clickable nodes
        // match; waiting for exactly one lets onNode below resolve to a single node.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("举报") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasText("举报") and hasClickAction()).performClick()
        compose.waitUntilToast("举报已提交")

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("拉黑").performClick()
        // The block dialog asks for a reason, as the profile's does.
        compose.waitUntilShown(hasText("确认拉黑"), 5_000)
        // Clicks the reason first shown, waits for another option to appear and picks it; the
        // check at the end expects that choice stored as harassment.
        compose.onNodeWithText("垃圾广告").performClick()
        compose.waitUntilShown(hasText("骚扰辱骂"), 5_000)
        compose.onNodeWithText("骚扰辱骂").performClick()
        compose.onNodeWithText("确认拉黑").performClick()
        compose.waitUntilToast("已拉黑")

        // The chat closes on the thread that got the reply, just after its toast.
        compose.waitOnMainLooper(10_000) {
            var finishing = false
            // onActivity runs its block on the main thread, so the flag is read there and passed
            // out through the local variable.
            scenario.onActivity { finishing = it.isFinishing }
            finishing
        }
        val me = app.authRepository.getCachedCurrentUser()!!.oid
        synchronized(backend.store) {
            assertTrue(backend.store.reports.any { it["by"] == me && it["source"] == "chat" && it["chat_oid"] == chatOid })
            assertTrue(backend.store.blocked(me, peer.oid))
        }
        // The block list shows the chosen reason.
        val blocks = backend.request(runBlocking { app.userStore.session.first()!!.token }, "POST", "api/v1/user/blocks/", null)
        // single() fails on zero or several entries, so exactly one block must exist, carrying the
        // chosen reason.
        assertEquals("harassment", blocks.getAsJsonObject("data").getAsJsonArray("blocks").single().asJsonObject.get("reason").asString)
    }

    @Test
    fun aBlockedPeerIsUnblockedFromTheChatsBar() {
        val me = app.authRepository.getCachedCurrentUser()!!
        // The block is made straight through the API, and the activity is relaunched so the screen
        // opens on a chat that is already blocked.
        backend.request(runBlocking { app.userStore.session.first()!!.token }, "POST", "api/v1/user/block/", mapOf("target_user_oid" to peer.oid))
        scenario.close()
        scenario = ActivityScenario.launch(Intent(app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid))

        compose.waitUntilShown(hasText("你已拉黑对方"), 10_000)
        compose.onNodeWithText("解除拉黑").performClick()
        compose.waitUntilToast("已解除拉黑")

        compose.waitUntilShown(hasTestTag("chat_input"), 10_000)
        assertFalse(synchronized(backend.store) { backend.store.blocked(me.oid, peer.oid) })
    }

    /**
     * Compares the latest toast Robolectric recorded with the expected text, retrying for up to
     * ten seconds.
     */
    private fun ComposeTestRule.waitUntilToast(text: String) = waitOnMainLooper(10_000) { ShadowToast.getTextOfLatestToast() == text }

    companion object {
        // Started before any test builds the application, whose APIs read the stand-in's address.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger()
    }
}
