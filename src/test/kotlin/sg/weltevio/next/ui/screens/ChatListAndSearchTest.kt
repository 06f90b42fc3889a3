package sg.weltevio.next.ui.screens

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn
import stub.backend.Message

/**
 * The chat tab's list and the chat search, as a signed-in user with one conversation meets them.
 * States written from a reply's thread reach the screen through the main looper, which the waits
 * run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChatListAndSearchTest {
    /**
     * Not annotated as a rule by itself: it runs inside the chain below, after the activity is
     * registered.
     */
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
    private lateinit var peerMessageOid: String
    private lateinit var me: String
    private lateinit var peer: BackendStandIn.Account

    @Before
    fun signInWithOneChat() = runBlocking<Unit> {
        // The counter starts at 100, so the first setup gets suffix 10000101 and the numbers
        // 13910000101 and 13710000101.
        val suffix = (10_000_000 + accounts.incrementAndGet()).toString()
        app = ApplicationProvider.getApplicationContext()
        backend.createUser("139$suffix", "password123", "小满")
        peer = backend.createUser("137$suffix", "password123", "阿远")
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        chatOid = app.chatRepository.openChat(peer.oid).getOrThrow().oid
        me = app.authRepository.getCachedCurrentUser()!!.oid
        // This gives every test one unread message in the chat, and its oid is the hit the
        // date-range test expects to open.
        peerMessageOid = backend.sendMessageAs(peer.oid, me, "周末去看海吗")
    }

    @Test
    fun theChatTabListsTheConversationAndOpensIt() {
        var opened: String? = null
        compose.setContent {
            // onEnterChat records the oid it receives, which must be the chat opened in setup.
            ChatListScreen(chatRepository = app.chatRepository, onEnterChat = { opened = it }, onViewProfile = {}, onBack = {})
        }

        compose.waitUntilAtLeastOneExists(hasText("周末去看海吗"), 10_000)
        compose.onNodeWithText("阿远").performClick()

        assertEquals(chatOid, opened)
    }

    @Test
    fun aSwipedChatIsDeleted() {
        compose.setContent { ChatListScreen(chatRepository = app.chatRepository, onEnterChat = {}, onViewProfile = {}, onBack = {}) }
        compose.waitUntilShown(hasText("周末去看海吗"), 10_000)

        // Swiping the row left reveals its Delete action.
        compose.onNodeWithTag("chat_row").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Delete").performClick()

        compose.waitUntilShown(hasText("还没有聊天"), 10_000)
        assertEquals(0, myChats().size)
    }

    @Test
    fun aChatIsPinnedAboveANewerOneAndMuted() {
        // Reads the counter without incrementing, reusing this test's suffix under a third prefix,
        // 136, so the number differs from both setup accounts.
        val other = backend.createUser("136${10_000_000 + accounts.get()}", "password123", "小林")
        backend.sendMessageAs(other.oid, me, "晚上一起吃饭")
        compose.setContent { ChatListScreen(chatRepository = app.chatRepository, onEnterChat = {}, onViewProfile = {}, onBack = {}) }
        compose.waitUntilShown(hasText("晚上一起吃饭"), 10_000)
        // A smaller top means higher on screen: the other user's newer chat starts above the setup
        // chat.
        assertTrue(top("小林") < top("阿远"))

        compose.onNodeWithText("阿远").performTouchInput { longClick() }
        compose.onNodeWithText("置顶聊天").performClick()
        // After pinning, the older setup chat must rise above the newer one.
        compose.waitOnMainLooper(10_000) { top("阿远") < top("小林") }

        compose.onNodeWithText("阿远").performTouchInput { longClick() }
        compose.onNodeWithText("消息免打扰").performClick()
        // The muted chat keeps its unread messages but shows no count.
        compose.waitOnMainLooper(10_000) { compose.onAllNodes(hasText("1")).fetchSemanticsNodes().size == 1 }
        val mine = myChats().single { it.getAsJsonObject("peer_user").get("name").asString == "阿远" }
        assertTrue(mine.get("is_pinned").asBoolean && mine.get("is_muted").asBoolean)
    }

    @Test
    fun messagesAreFoundWithinAChosenDateRangeAndOpenAtTheHit() {
        // An earlier hit: the stand-in stamps messages when they are sent, so this one is moved three days back.
        val earlier = backend.sendMessageAs(peer.oid, me, "上周去看海了")
        synchronized(backend.store) {
            val index = backend.store.messages.indexOfFirst { it.oid == earlier }
            val m = backend.store.messages[index]
            // 3 * 86_400_000 ms is 259,200,000 ms, three days; the message is rebuilt field by
            // field with only createdAt moved back.
            backend.store.messages[index] = Message(m.oid, m.chatOid, m.userOid, m.type, m.text, m.payload, m.clientMsgId, m.createdAt - 3 * 86_400_000L)
        }
        var opened: String? = null
        compose.setContent {
            ChatSearchScreen(
                repository = app.chatRepository,
                onBack = {},
                onOpenChat = {},
                onOpenUsersForChat = {},
                isPro = true,
                onOpenResult = { opened = it.chatOid + "/" + it.messageOid },
            )
        }
        // The screen focuses its field itself; typing waits for that, so the two focus requests
        // (the screen's and the typing's own) do not race.
        compose.waitUntilShown(hasTestTag("chat_search_field") and isFocused(), 10_000)
        // Both messages contain the typed word, so both must show before a date range is chosen.
        compose.onNodeWithTag("chat_search_field").performTextInput("看海")
        compose.waitUntilShown(hasText("上周去看海了"), 10_000)
        compose.waitUntilShown(hasText("周末去看海吗"), 10_000)

        // From yesterday on: the earlier hit falls out.
        compose.onNodeWithText("选择日期").performClick()
        compose.onNodeWithText("开始").performClick()
        val yesterday = LocalDate.now().minusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from zero, so monthValue - 1 is passed; 15 March is
            // set as month 2.
            updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Both conditions must hold at once: the older hit is gone and exactly one message result
        // remains, the setup message.
        compose.waitOnMainLooper(10_000) {
            compose.onAllNodes(hasText("上周去看海了")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasTestTag("chat_search_message")).fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithTag("chat_search_message").performClick()

        // The only remaining result must open the setup chat at the peer's first message.
        assertEquals("$chatOid/$peerMessageOid", opened)
    }

    @Test
    fun aWordTypedWhileMoreHitsLoadIsStillSearched() {
        // Thirty matches plus the setup message give more hits than the first page shows, so a
        // load-more entry appears; the last message matches only the second word.
        repeat(30) { backend.sendMessageAs(peer.oid, me, "看海第${it}次") }
        backend.sendMessageAs(peer.oid, me, "周日去爬山")
        compose.setContent { ChatSearchScreen(repository = app.chatRepository, onBack = {}, onOpenChat = {}, onOpenUsersForChat = {}) }
        compose.waitUntilShown(hasTestTag("chat_search_field") and isFocused(), 10_000)
        compose.onNodeWithTag("chat_search_field").performTextInput("看海")
        // The newest of the thirty messages is waited for as the sign that the first page has
        // arrived.
        compose.waitUntilShown(hasText("看海第29次"), 10_000)
        compose.onNodeWithTag("chat_search_results").performScrollToNode(hasText("加载更多"))
        // The stand-in answers no request while its store is held, so the next page is still
        // loading when the word changes and the new search comes due.
        synchronized(backend.store) {
            // The click starts a page request that cannot be answered while the store stays
            // locked.
            compose.onNodeWithText("加载更多").performClick()
            compose.onNodeWithTag("chat_search_field").performTextReplacement("爬山")
            // Moves the compose clock 1,000 ms forward so the search for the replaced word falls
            // due while the page request is still held.
            compose.mainClock.advanceTimeBy(1_000)
        }
        // After the lock is released, the second word's result must still show, even though the
        // first word's page request was answered after the word changed.
        compose.waitUntilShown(hasText("周日去爬山"), 10_000)
    }

    /**
     * The node's top edge in root coordinates; comparing two tells which row sits higher.
     */
    private fun top(text: String): Float = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun myChats(): List<JsonObject> {
        // Reads the token from the stored session; the !! fails the test if there is no session.
        val token = runBlocking { app.userStore.session.first()!!.token }
        return backend.request(token, "GET", "api/v1/chats/v2/").getAsJsonObject("data").getAsJsonArray("chats").map { it.asJsonObject }
    }

    companion object {
        // Started before any test builds the application, whose APIs read the stand-in's address.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        /**
         * Starting at 100 gives this class's accounts suffixes from 10000101 up.
         */
        private val accounts = AtomicInteger(100)
    }
}
