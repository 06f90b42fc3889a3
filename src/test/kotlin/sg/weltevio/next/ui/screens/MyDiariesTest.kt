/*
 * Drives the 我的 tab and the pages it opens for the signed-in user's own diaries. Each test seeds
 * the backend with direct requests (accounts, diaries, comments, friends, images), signs in, and
 * launches an activity through ActivityScenario. It then clicks compose nodes and checks the
 * result in backend.store or in the intents the activity started. The RuleChain brings the backend
 * up before the compose rule, and the application is made lazily, so app is always read through
 * ApplicationProvider. The waits idle the main looper because replies arrive on other threads and
 * reach the screen through posted work.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.LabeledIntent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.StandInRule
import stub.backend.Blob
import stub.backend.Image
import stub.backend.solidPng

/**
 * My own diaries as the 我的 tab lists them: the detail a tap opens, its owner menu, sharing, search
 * and the album; the trash and the default audience, which are Pro's (a Pro user's default audience
 * is in SettingsPagesTest).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class MyDiariesTest {
    /**
     * The backend is read through the getter on each use, so every access goes to the instance
     * StandInRule currently holds.
     */
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    /**
     * An empty compose rule starts no activity of its own; each test launches one through
     * ActivityScenario and the rule finds its compose content.
     */
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Read on each access because the lazily loaded application may not exist yet when the test
     * class is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<NextApplication>()

    private fun signIn(phone: String) = runBlocking {
        // The lazily made application can still be starting on a thread the previous test left
        // behind (a late reply's toast asks for it).
        compose.waitUntil(10_000) { runCatching { app.authRepository }.isSuccess }
        // getOrThrow fails the test at once if the backend refuses the login.
        app.authRepository.login(phone, "password123").getOrThrow()
    }

    /**
     * Creates through the v2 endpoint and returns the new diary's oid from data.diary.oid.
     */
    private fun diary(token: String, content: String): String =
        data(backend.request(token, "POST", "api/v2/diary/create/", mapOf("content" to content))).getAsJsonObject("diary").get("oid").asString

    /**
     * The v1 info reply's data, whose comments and likes arrays the first test checks after the UI
     * is closed.
     */
    private fun info(token: String, diaryOid: String): JsonObject =
        data(backend.request(token, "POST", "api/v1/diary/info/", mapOf("diary_oid" to diaryOid)))

    private fun data(reply: JsonObject): JsonObject = reply.getAsJsonObject("data")

    private fun waitForText(text: String) = compose.waitUntilShown(hasText(text), 15_000)

    /** Starts the app as the launcher does and opens the 我的 tab once home has settled. */
    private fun openProfileTab(): ActivityScenario<MainActivity> {
        // The order matters: the privacy prompt is accepted first, then the usage help is
        // dismissed, and only then does the tab bar take the click on 我的. The scenario is returned
        // open, and callers close it with use.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilShown(hasText("同意"), 15_000)
        compose.onNodeWithText("同意").performClick()
        compose.waitUntilShown(hasText("使用帮助"), 15_000)
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("我的").performClick()
        return scenario
    }

    /**
     * Polls the shadow activity for the next intent it started, idling the main looper so the
     * click's posted work runs first. nextStartedActivity consumes the intent it returns, so each
     * started activity is seen once.
     */
    private fun ActivityScenario<*>.waitForStartedActivity(): Intent {
        var started: Intent? = null
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            onActivity { started = shadowOf(it).nextStartedActivity }
            started != null
        }
        // Non-null here, because waitUntil returns only once the intent was seen and throws on
        // timeout.
        return started!!
    }

    @Test
    fun aTappedDiaryOpensItsDetailWhereItIsLitAnsweredAndACommentDeleted() {
        val me = backend.createUser("13800000071", "password123", "小满")
        val reader = backend.createUser("13800000072", "password123", "路人")
        val diaryOid = diary(me.token, "今天的风很轻")
        backend.request(reader.token, "POST", "api/v1/diary/comment/", mapOf("diary_oid" to diaryOid, "content" to "写得真好"))
        signIn("13800000071")

        openProfileTab().use {
            compose.waitUntilShown(hasText("今天的风很轻"), 15_000)
            compose.onNodeWithText("今天的风很轻").performClick()
            compose.waitUntilShown(hasText("写得真好"), 15_000)

            compose.onNodeWithText("点亮").performClick()
            // 已点亮 replacing 点亮 shows the like went through.
            compose.waitUntilShown(hasText("已点亮"), 15_000)

            compose.onNodeWithText("回复").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("谢谢你")
            compose.onNodeWithContentDescription("Send").performClick()
            // The sent reply is shown prefixed with the commenter's name it answers.
            compose.waitUntilShown(hasText("回复 路人：谢谢你"), 15_000)

            // The reader's comment comes first; its owner may delete it.
            compose.onAllNodesWithText("删除")[0].performClick()
            // 删除 is matched inside a dialog to tell the confirm button apart from the 删除 actions
            // on the comments.
            compose.waitUntilShown(hasText("删除") and hasAnyAncestor(isDialog()), 5_000)
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            // The comment counts as deleted once its text node is gone after idling.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText("写得真好")).fetchSemanticsNodes().isEmpty()
            }
        }
        // Read after the scenario closes: only the owner's reply is left as a comment, and the
        // only like is the owner's own.
        val detail = info(me.token, diaryOid)
        assertEquals(listOf("谢谢你"), detail.getAsJsonArray("comments").map { it.asJsonObject.get("content").asString })
        assertEquals(listOf(me.oid), detail.getAsJsonArray("likes").map { it.asJsonObject.get("user_oid").asString })
    }

    @Test
    fun theOwnerMenuEditsPinsNarrowsFilesAndDeletesTheDiary() {
        val me = backend.createUser("13800000073", "password123", "小满")
        val diaryOid = diary(me.token, "要整理的一条")
        backend.request(me.token, "POST", "api/v1/diary/collections/save/", mapOf("title" to "旅行"))
        // Pro is granted before signing in, which the full editor behind 编辑 needs.
        backend.grantPro(me.oid)
        signIn("13800000073")

        // Opens the detail directly by its extra rather than through the tab.
        ActivityScenario.launch<DiaryDetailActivity>(
            Intent(app, DiaryDetailActivity::class.java).putExtra("extra_diary_oid", diaryOid)
        ).use { scenario ->
            compose.waitUntilShown(hasText("要整理的一条"), 15_000)
            // A Pro user's 编辑 opens the full editor.
            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntilShown(hasText("编辑"), 5_000)
            compose.onNodeWithText("编辑").performClick()
            // Only the started intent is checked; the editor itself is not launched.
            assertEquals(EditDiaryActivity::class.java.name, scenario.waitForStartedActivity().component?.className)

            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntilShown(hasText("置顶"), 5_000)
            compose.onNodeWithText("置顶").performClick()
            // Pinning is checked on the backend's stored diary, not on screen.
            compose.waitUntil(15_000) { backend.store.diaries.getValue(diaryOid).pinned }

            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntilShown(hasText("设置可见范围"), 5_000)
            compose.onNodeWithText("设置可见范围").performClick()
            compose.waitUntilShown(hasText("陌生人"), 5_000)
            // The sheet's switches in order: 同频, 拉一拉, 主页, 陌生人, 好友, 仅自己可见.
            compose.onAllNodes(isToggleable())[3].performClick()
            // Switching 陌生人 off must reach the stored audience's visibleToStrangers.
            compose.waitUntil(15_000) { !backend.store.diaries.getValue(diaryOid).audience.visibleToStrangers }
            // Back closes the audience sheet; the wait for 更多 makes sure the detail is showing
            // again before the next menu.
            androidx.test.espresso.Espresso.pressBack()

            compose.waitUntilShown(hasContentDescription("更多"), 5_000)
            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntilShown(hasText("加入合集"), 5_000)
            compose.onNodeWithText("加入合集").performClick()
            // The 旅行 collection was saved on the backend before sign-in, so the picker lists it
            // once loaded.
            compose.waitUntilShown(hasText("旅行"), 15_000)
            compose.onNodeWithText("旅行").performClick()
            compose.onNodeWithText("完成").performClick()
            compose.waitUntil(15_000) { backend.store.diaries.getValue(diaryOid).collectionOid != null }

            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntilShown(hasText("删除"), 5_000)
            compose.onNodeWithText("删除").performClick()
            compose.waitUntilShown(hasText("移至回收站"), 5_000)
            compose.onNodeWithText("移至回收站").performClick()
            // Moving to the trash only sets deletedAt; the diary stays in the store, which is why
            // getValue still finds it.
            compose.waitUntil(15_000) { backend.store.diaries.getValue(diaryOid).deletedAt != null }
        }
    }

    @Test
    fun theCardsShareIconOffersSaveAndSendAndSendsTheImageToAFriend() {
        val me = backend.createUser("13800000074", "password123", "小满")
        val friend = backend.createUser("13800000075", "password123", "阿远")
        diary(me.token, "想分享的一天")
        val code = data(backend.request(friend.token, "POST", "api/v1/user/info/", emptyMap())).getAsJsonObject("user").get("invite_code").asString
        backend.request(me.token, "POST", "api/v1/friends/request/by_code/", mapOf("invite_code" to code))
        val request = data(backend.request(friend.token, "GET", "api/v1/friends/requests/")).getAsJsonArray("requests").single().asJsonObject
        backend.request(friend.token, "POST", "api/v1/friends/request/${request.get("oid").asString}/action/", mapOf("action" to "accept"))
        signIn("13800000074")
        // Notifications allowed, so home asks for nothing before the share.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // The share targets are taken out of the chooser while the scenario is open; it closes
        // before they are checked.
        val targets = openProfileTab().use { scenario ->
            compose.waitUntilShown(hasText("想分享的一天"), 15_000)
            compose.onNodeWithContentDescription("分享").performClick()
            val chooser = scenario.waitForStartedActivity()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The extra is a Parcelable array; each entry is cast to LabeledIntent to read its
            // label.
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as LabeledIntent }
        }
        // Exactly two targets, in this order: save first, send second.
        assertEquals(listOf("保存到相册", "发送给好友"), targets.map { it.nonLocalizedLabel.toString() })

        // The send target's intent is launched on its own, as picking it in the chooser would.
        ActivityScenario.launch<ShareImageToFriendActivity>(Intent(targets[1])).use {
            compose.waitUntilShown(hasText("阿远"), 15_000)
            compose.onNodeWithText("阿远").performClick()
            // Sending is done once the backend holds an image message from the sender.
            compose.waitUntil(15_000) { backend.store.messages.any { it.userOid == me.oid && it.type == "image" } }
        }
        // create = false only looks the chat up, so the check cannot make the chat it asserts.
        assertTrue(backend.store.chatBetween(me.oid, friend.oid, create = false) != null)
    }

    @Test
    fun aProUserSearchesSeesTheAlbumAndRestoresFromTheTrash() {
        val user = SignedInUser(backend, "13800000081")
        backend.grantPro(user.oid)
        // Forces a fresh user info after Pro is granted on the backend, so the app's account
        // reflects it.
        runBlocking { app.authRepository.userInfo(true).getOrThrow() }
        val withImage = diary(user.token, "海边的风")
        diary(user.token, "山里的雨")
        val deleted = diary(user.token, "删掉又想要回来")
        backend.request(user.token, "POST", "api/v1/diary/delete/", mapOf("diary_oid" to deleted))
        // A 64x64 PNG is written straight into the store as an uploaded image tied to the first
        // diary. Its blob goes in under the same key, and the diary lists it, so the album finds
        // one picture without an upload.
        val png = solidPng(64, 0xFF87CEEB.toInt())
        backend.store.images["album-1"] = Image("album-1", user.oid, "image/png", png.size, 64, 64, 0).apply {
            uploaded = true
            diaryOid = withImage
        }
        backend.store.blobs["album-1"] = Blob(png, "image/png")
        backend.store.diaries.getValue(withImage).imageOids = listOf("album-1")

        openProfileTab().use {
            waitForText("山里的雨")
            // The profile list may already show the diary, so the wait below expects one more copy
            // than this count. If shownBefore is 1, it waits for 2.
            val shownBefore = compose.onAllNodes(hasText("海边的风")).fetchSemanticsNodes().size
            compose.onNodeWithContentDescription("搜索").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("海边")
            compose.onNode(hasSetTextAction()).performImeAction()
            // The result shows over the profile list, which may hold its own copy too.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText("海边的风")).fetchSemanticsNodes().size == shownBefore + 1
            }
            // The non-matching diary keeps its one profile-list copy and gains none from the
            // search.
            assertEquals(1, compose.onAllNodes(hasText("山里的雨")).fetchSemanticsNodes().size)
            Espresso.pressBack()

            compose.onNodeWithText("张图片").performClick()
            // 相册 · 1 张 confirms the album counted the single seeded image.
            waitForText("相册 · 1 张")
        }

        // Entering the trash needs the password again, even for Pro.
        user.open(SettingsPageActivity.Page.DIARY_TRASH).use {
            waitForText("验证并进入回收站")
            compose.onNode(hasSetTextAction()).performTextInput("password123")
            compose.onNodeWithText("验证并进入回收站").performClick()
            waitForText("删掉又想要回来")
            compose.onNodeWithText("恢复").performClick()
            compose.waitUntilShown(hasText("恢复") and hasAnyAncestor(isDialog()), 5_000)
            compose.onNode(hasText("恢复") and hasAnyAncestor(isDialog())).performClick()
            // Restoring clears deletedAt on the stored diary.
            compose.waitUntil(15_000) { backend.store.diaries.getValue(deleted).deletedAt == null }
        }
    }

    @Test
    fun theNextSearchPageIsForTheSubmittedWordAfterTheBoxIsEdited() {
        val user = SignedInUser(backend, "13800000087")
        (1..21).forEach { diary(user.token, "海边 第%02d篇".format(it)) }
        openProfileTab().use {
            waitForText("海边 第21篇")
            val shownBefore = compose.onAllNodes(hasText("海边 第21篇")).fetchSemanticsNodes().size
            compose.onNodeWithContentDescription("搜索").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("海边")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // The first page of results is in once 第21篇 has one copy more than the profile
                // list showed.
                compose.onAllNodes(hasText("海边 第21篇")).fetchSemanticsNodes().size == shownBefore + 1
            }
            // Edited, not submitted: the 20 shown results are still 海边's, and so is their next page.
            compose.onNode(hasSetTextAction()).performTextReplacement("山里")
            // The results list is the scrollable node beside the search box, which keeps it apart
            // from the profile's own list.
            val results = compose.onNode(hasScrollToIndexAction() and hasAnySibling(hasSetTextAction()))
            // Scrolling to index 19, the last of the first 20 results, lets the list ask for its
            // next page.
            results.performScrollToIndex(19)
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // performScrollToNode throws while no such node exists, so runCatching turns it
                // into a poll.
                runCatching { results.performScrollToNode(hasText("海边 第01篇")) }.isSuccess
            }
        }
    }

    @Test
    fun aFreeUserIsRefusedTheDefaultAudienceAndTheTrash() {
        val user = SignedInUser(backend, "13800000082")
        val deleted = diary(user.token, "删掉的一条")
        backend.request(user.token, "POST", "api/v1/diary/delete/", mapOf("diary_oid" to deleted))

        user.open(SettingsPageActivity.Page.DIARY_AUDIENCE).use {
            waitForText("记住你的选择，让记录更自在。")
            compose.onNodeWithText("私密").performClick()
            // Choosing 私密 as a free user offers no save button.
            assertTrue(compose.onAllNodes(hasText("保存默认范围")).fetchSemanticsNodes().isEmpty())
        }
        user.open(SettingsPageActivity.Page.DIARY_TRASH).use {
            waitForText("开通专业版以进入回收站")
            assertTrue(compose.onAllNodes(hasText("验证并进入回收站")).fetchSemanticsNodes().isEmpty())
        }
        // Neither page changed the backend: the default audience still includes strangers and the
        // diary is still in the trash.
        assertTrue(backend.store.users.getValue(user.oid).defaultAudience.visibleToStrangers)
        assertTrue(backend.store.diaries.getValue(deleted).deletedAt != null)
    }

}
