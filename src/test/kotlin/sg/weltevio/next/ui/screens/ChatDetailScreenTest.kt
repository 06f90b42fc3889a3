package sg.weltevio.next.ui.screens

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/** A conversation as a signed-in user opens it from the chat list, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class ChatDetailScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: NextApplication
    private lateinit var peer: BackendStandIn.Account
    private lateinit var chatOid: String
    private lateinit var scenario: ActivityScenario<ChatDetailActivity>

    @Before
    fun openChat() = runBlocking {
        val suffix = (10_000_000 + accounts.incrementAndGet()).toString()
        app = ApplicationProvider.getApplicationContext()
        backend.createUser("139$suffix", "password123", "小满")
        peer = backend.createUser("137$suffix", "password123", "阿远")
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        chatOid = app.chatRepository.openChat(peer.oid).getOrThrow().oid
        scenario = ActivityScenario.launch(
            Intent(app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid)
        )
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

    companion object {
        // Started before any test builds the application, whose APIs read the stand-in's address.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger()
    }
}
