/*
 * Creates two users and posts a diary as the signed-in one, using the session token the app stored
 * at login; the peer then likes it. The test opens the lit-only chat list, marks all as read, and
 * waits until the repository's summary shows nothing unread. It then launches the chat detail from
 * the intent the list started, which Robolectric only records. In that detail it checks that the
 * lit message shows and that neither a composer nor a greeting is present.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/** The lit-only (点亮) chats: their own list, "全部已读", and a chat opened from it read-only, with no greeting. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LitOnlyChatListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun litChatsAreMarkedReadAndOneOpensWithoutAComposer() {
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        backend.createUser("13900005101", "password123", "小满")
        val peer = backend.createUser("13900005102", "password123", "阿远")
        runBlocking { app.authRepository.login("13900005101", "password123").getOrThrow() }
        // The token is the one login stored in the app's session, so the diary is posted as the
        // app's signed-in user; !! fails if no session exists.
        val token = runBlocking { app.userStore.session.first()!!.token }
        // The diary's oid is read from data.diary.oid in the create reply.
        val diary = backend.request(token, "POST", "api/v1/diary/create/", mapOf("content" to "今天的晚霞很好看"))
            .getAsJsonObject("data").getAsJsonObject("diary").get("oid").asString
        // The peer's like is what the list later shows as 阿远's lit chat.
        backend.request(peer.token, "POST", "api/v1/diary/like/", mapOf("diary_oid" to diary))

        ActivityScenario.launch(LitOnlyChatListActivity::class.java).use { list ->
            compose.waitUntilShown(hasText("阿远"), 10_000)
            compose.onNodeWithText("全部已读").performClick()
            // "全部已读" asks for confirmation before marking.
            compose.onNodeWithText("确定").performClick()
            // The home's lit-only row reads the same summary.
            compose.waitOnMainLooper(10_000) { app.chatRepository.litOnlySummary.value?.unreadCount == 0 }

            compose.onNodeWithText("阿远").performClick()
            var opened: Intent? = null
            // The shadow records the detail's intent, which is launched directly below.
            list.onActivity { opened = shadowOf(it).nextStartedActivity }
            assertEquals(ChatDetailActivity::class.java.name, opened?.component?.className)
            ActivityScenario.launch<ChatDetailActivity>(opened).use {
                compose.waitUntilShown(hasText("阿远 点亮了你的动态！"), 10_000)
                // No node tagged chat_input means the chat has no composer.
                assertTrue(compose.onAllNodes(hasTestTag("chat_input")).fetchSemanticsNodes().isEmpty())
                // Nor a greeting, which would have no composer to go into.
                assertTrue(compose.onAllNodes(hasText("打个招呼")).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
