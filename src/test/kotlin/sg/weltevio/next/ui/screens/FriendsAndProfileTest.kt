package sg.weltevio.next.ui.screens

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/** Friends and other people's profiles, as a signed-in user reaches them, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
// Robolectric's default screen: on a taller one (w411dp-h891dp) a Compose Dialog holding a
// Material3 OutlinedTextField never gets idle under Robolectric (the same with no app code).
class FriendsAndProfileTest {
    // Effects run on the main thread as in the app, so their toasts after a network reply work.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Set by signIn before each test, so the test bodies can read it without a lateinit failure;
     * the same holds for me and other.
     */
    private lateinit var app: NextApplication
    /**
     * The account logged into the app; its oid keys the store lookups in the remark and removal
     * tests.
     */
    private lateinit var me: BackendStandIn.Account
    /**
     * Never logged into the app; its token lets a test act as that user's own client, sending,
     * reading and accepting requests or posting diaries.
     */
    private lateinit var other: BackendStandIn.Account

    @Before
    fun signIn() = runBlocking<Unit> {
        app = ApplicationProvider.getApplicationContext()
        // n steps by ten per test. The first test gets n = 10 and the numbers 13900001010 and
        // 13900001011, the second gets n = 20 and 13900001020 and 13900001021. The shared backend
        // therefore never sees a phone number twice.
        val n = 10 * accounts.incrementAndGet()
        me = backend.createUser("1390000${1000 + n}", "password123", "小满")
        other = backend.createUser("1390000${1001 + n}", "password123", "阿远")
        app.authRepository.login("1390000${1000 + n}", "password123").getOrThrow()
    }

    @Test
    fun aRequestByCodeIsAcceptedAndTheFriendIsListed() {
        // The invite code comes from data.user.invite_code in the other user's info reply, and is
        // what the add dialog is given.
        val code = data(backend.request(other.token, "POST", "api/v1/user/info/", emptyMap()))
            .getAsJsonObject("user").get("invite_code").asString
        ActivityScenario.launch(FriendListActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasContentDescription("添加好友"), 10_000)
            compose.onNodeWithContentDescription("添加好友").performClick()
            // onNode needs exactly one match, so the dialog must hold a single editable field.
            compose.onNode(hasSetTextAction()).performTextInput(code)
            compose.onNodeWithText("添加").performClick()
            // The dialog is treated as done once its "好友码" text is gone; this wait keeps the
            // scenario from closing before the request goes out.
            compose.waitUntilDoesNotExist(hasText("好友码"), 10_000)
        }
        // The other side accepts from their own client.
        val request = data(backend.request(other.token, "GET", "api/v1/friends/requests/"))
            .getAsJsonArray("requests").single().asJsonObject
        // single() fails unless exactly one request is pending, and source "code" shows it came
        // through the invite code.
        assertEquals("code", request.get("source").asString)
        backend.request(other.token, "POST", "api/v1/friends/request/${request.get("oid").asString}/action/", mapOf("action" to "accept"))

        // A new launch is needed so that the list loads again after the acceptance; the first
        // scenario was closed by use.
        ActivityScenario.launch(FriendListActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("阿远"), 10_000)
        }
    }

    @Test
    fun anIncomingRequestAcceptedOnTheRequestsPageAddsTheFriend() {
        // The invite code is read through the app's own repository; !! fails the test at once if
        // the reply has none.
        val myCode = runBlocking { app.authRepository.userInfo(true).getOrThrow() }.first.inviteCode!!
        backend.request(other.token, "POST", "api/v1/friends/request/by_code/", mapOf("invite_code" to myCode))
        // The result is dropped; only the call is made.
        runBlocking { app.authRepository.userInfo(true).getOrThrow() }

        ActivityScenario.launch(FriendListActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("好友请求"), 10_000)
            compose.onNodeWithText("好友请求").performClick()
            compose.waitUntilAtLeastOneExists(hasText("接受"), 10_000)
            compose.onNodeWithText("接受").performClick()
            // Accepting offers a remark for the new friend; leaving it blank sets none.
            compose.waitUntilAtLeastOneExists(hasText("设置备注"), 10_000)
            compose.onNodeWithText("取消").performClick()
            // "暂无新请求" appears once the accepted request has left the list.
            compose.waitUntilAtLeastOneExists(hasText("暂无新请求"), 10_000)
        }
        // The check is made from the other side: their friend list names the signed-in user, so
        // the acceptance reached the backend.
        val friends = data(backend.request(other.token, "GET", "api/v1/friends/list/")).getAsJsonArray("friends")
        assertEquals(listOf("小满"), friends.map { it.asJsonObject.get("name").asString })
    }

    @Test
    fun anotherUsersProfileOpensWithTheirDiariesAndTakesAFriendRequest() {
        // The diary exists before the profile opens, so it is already there when the profile first
        // loads.
        backend.request(other.token, "POST", "api/v1/diary/create/", mapOf("content" to "今天的晚霞很好看"))
        val intent = Intent(app, UserProfileActivity::class.java).putExtra("extra_user_oid", other.oid)

        ActivityScenario.launch<UserProfileActivity>(intent).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("阿远"), 10_000)
            compose.waitUntilAtLeastOneExists(hasText("今天的晚霞很好看"), 10_000)
            // A tap on their diary opens its detail.
            compose.onNodeWithText("今天的晚霞很好看").performClick()
            // The shadow only records the detail's intent, and nextStartedActivity takes it from
            // the record; with ?., a missing start fails the assert as null instead of throwing.
            scenario.onActivity { assertEquals(DiaryDetailActivity::class.java.name, shadowOf(it).nextStartedActivity?.component?.className) }
            compose.onNodeWithText("加好友").performClick()
            // "已申请" replacing the button shows the request was sent.
            compose.waitUntilAtLeastOneExists(hasText("已申请"), 10_000)
        }
        val requests = data(backend.request(other.token, "GET", "api/v1/friends/requests/")).getAsJsonArray("requests")
        // A request made from the profile page carries source "profile", while one sent by invite
        // code carries "code".
        assertEquals("profile", requests.single().asJsonObject.get("source").asString)
    }

    @Test
    fun aFriendsRemarkIsSavedFromTheirProfileMenu() {
        openFriendsProfile {
            compose.onNodeWithText("修改备注").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("老同学")
            // This confirms the typed text reached the field before save is tapped.
            compose.onNode(hasSetTextAction()).assert(hasText("老同学"))
            compose.onNodeWithText("保存").performClick()
            compose.waitOnMainLooper(10_000) { ShadowToast.getTextOfLatestToast() != null }
            // The toast text and the stored remark are compared as one pair, so a failure shows
            // both values.
            assertEquals("备注已保存" to "老同学", ShadowToast.getTextOfLatestToast() to synchronized(backend.store) { backend.store.remarkOf(me.oid, other.oid) })
        }
    }

    @Test
    fun aFriendIsRemovedFromTheirProfileMenu() {
        openFriendsProfile {
            compose.onNodeWithText("删除好友").performClick()
            compose.waitUntilAtLeastOneExists(hasText("确定要解除与 阿远 的好友关系吗？"), 10_000)
            compose.onNodeWithText("确定").performClick()
            // The profile reloads as a stranger's, with the friend request button back.
            compose.waitUntilAtLeastOneExists(hasText("加好友"), 10_000)
        }
        // Friendship is checked in the store itself, beyond what the UI shows.
        assertEquals(false, synchronized(backend.store) { backend.store.areFriends(me.oid, other.oid) })
    }

    /** Befriends the other user on the stand-in, opens their profile and its menu. */
    private fun openFriendsProfile(actions: () -> Unit) {
        // Here the signed-in user sends the request and the other accepts it, the reverse of the
        // tests above, so the two are friends before the profile opens.
        backend.request(me.token, "POST", "api/v1/friends/request/", mapOf("to_user_oid" to other.oid))
        val request = data(backend.request(other.token, "GET", "api/v1/friends/requests/"))
            .getAsJsonArray("requests").single().asJsonObject
        backend.request(other.token, "POST", "api/v1/friends/request/${request.get("oid").asString}/action/", mapOf("action" to "accept"))
        val intent = Intent(app, UserProfileActivity::class.java).putExtra("extra_user_oid", other.oid)
        ActivityScenario.launch<UserProfileActivity>(intent).use {
            compose.waitUntilAtLeastOneExists(hasText("阿远"), 10_000)
            compose.waitUntilAtLeastOneExists(hasContentDescription("更多"), 10_000)
            compose.onNodeWithContentDescription("更多").performClick()
            // The actions run inside use, so the activity is still up while the test drives its
            // menu; the scenario closes only after they return.
            actions()
        }
    }

    private fun data(reply: JsonObject): JsonObject = reply.getAsJsonObject("data")

    companion object {
        // Started before the rules run: the compose rule may create the application, and the
        // application builds some clients with the server address it finds then.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        // Counts signIn calls across the whole class and feeds the n used for phone numbers.
        private val accounts = java.util.concurrent.atomic.AtomicInteger()
    }
}
