package sg.weltevio.next.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/**
 * The chat tab's list, as a signed-in user with one conversation meets it. (The chat search test
 * waits: under the rule's default effect context its results are written from the reply's thread
 * while the main thread measures the list; with the main thread as effect context Room's queries
 * run on the main thread in this test environment.)
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChatListAndSearchTest {
    private val compose = createComposeRule()

    /** The app's manifest names no ComponentActivity, which the compose rule starts. */
    private val componentActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<NextApplication>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(componentActivity).around(compose)

    private lateinit var app: NextApplication
    private lateinit var chatOid: String

    @Before
    fun signInWithOneChat() = runBlocking<Unit> {
        val suffix = (10_000_000 + accounts.incrementAndGet()).toString()
        app = ApplicationProvider.getApplicationContext()
        backend.createUser("139$suffix", "password123", "小满")
        val peer = backend.createUser("137$suffix", "password123", "阿远")
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        chatOid = app.chatRepository.openChat(peer.oid).getOrThrow().oid
        backend.sendMessageAs(peer.oid, app.authRepository.getCachedCurrentUser()!!.oid, "周末去看海吗")
    }

    @Test
    fun theChatTabListsTheConversationAndOpensIt() {
        var opened: String? = null
        compose.setContent {
            ChatListScreen(chatRepository = app.chatRepository, onEnterChat = { opened = it }, onViewProfile = {}, onBack = {})
        }

        compose.waitUntilAtLeastOneExists(hasText("周末去看海吗"), 10_000)
        compose.onNodeWithText("阿远").performClick()

        assertEquals(chatOid, opened)
    }

    companion object {
        // Started before any test builds the application, whose APIs read the stand-in's address.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger(100)
    }
}
