/*
 * Exercises DiaryCollectionsActivity under Robolectric, with an account that the @Before method
 * creates and logs in on the backend run by StandInRule. The tests seed state through
 * backend.request, drive the Compose screen, then check the result on screen or by asking the
 * backend again through collectionTitles. The paths covered are creating a first collection from
 * the empty shelf, reaching the limit after three collections, and opening one collection by its
 * collection_oid extra. In that last path a diary is added that only appears once the picker loads
 * its second page.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.StandInRule
import stub.backend.BackendStandIn

/** The user's own collections: an empty shelf, a new collection, the free limit, and adding diaries. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
// Robolectric's default screen: on a taller one (w411dp-h891dp) a Compose Dialog holding a
// Material3 OutlinedTextField never gets idle under Robolectric (the same with no app code).
@Config(shadows = [ReplyThreadToasts::class])
class DiaryCollectionsActivityTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)
    /**
     * Set by signIn before every test; its token signs the seeding requests and the requests made
     * by collectionTitles.
     */
    private lateinit var account: BackendStandIn.Account

    @Before
    fun signIn() {
        // JUnit runs @Before inside the rules, so the backend is already started when this account
        // is created.
        account = backend.createUser("13800000061", "password123", "书架")
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000061", "password123").getOrThrow() }
    }

    private fun launch() = ActivityScenario.launch<DiaryCollectionsActivity>(
        Intent(ApplicationProvider.getApplicationContext(), DiaryCollectionsActivity::class.java)
    )

    /**
     * Lists the account's collections straight from the backend and keeps each title in the order
     * returned, so a test can check what the screen really saved.
     */
    private fun collectionTitles(): List<String> =
        backend.request(account.token, "POST", "api/v1/diary/collections/list/", emptyMap())
            .getAsJsonObject("data").getAsJsonArray("collections").map { it.asJsonObject.get("title").asString }

    @Test
    fun aNewCollectionGoesOnTheShelf() {
        launch().use {
            compose.waitUntilShown(hasText("还没有合集"), 15_000)
            compose.onNodeWithText("开一格").performClick()
            compose.waitUntilShown(hasText("新建合集"), 15_000)
            // The first node that accepts text input is taken as the title field of the editor
            // dialog.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("旅行")
            compose.onNodeWithText("保存").performClick()
            // The editor closes and the shelf, reloaded, holds the new book.
            compose.waitUntil(15_000) {
                // Idling the main looper on each poll lets the pending save and the dialog's
                // dismissal run; the loop ends once no node reads 新建合集 exactly.
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText("新建合集")).fetchSemanticsNodes().isEmpty()
            }
            compose.waitUntilShown(hasText("旅行"), 15_000)
        }
        // Exactly one title, so the save went through once and created no duplicate.
        assertEquals(listOf("旅行"), collectionTitles())
    }

    @Test
    fun withoutProTheFourthCollectionMeetsTheLimit() {
        // Seeds three collections, 合集0 to 合集2; the button then reads 0 left, so this test expects
        // a limit of three for an account without Pro.
        repeat(3) { index ->
            backend.request(account.token, "POST", "api/v1/diary/collections/save/", mapOf("title" to "合集$index"))
        }
        launch().use {
            // 合集2 is the last one seeded, so its appearance means the whole shelf has loaded.
            compose.waitUntilShown(hasText("合集2"), 15_000)
            compose.onNodeWithText("新建合集（还可建 0 个）").performClick()
            compose.waitUntilShown(hasText("合集数量已达上限"), 15_000)
        }
        // Still three: the blocked attempt added nothing on the backend.
        assertEquals(3, collectionTitles().size)
    }

    @Test
    fun aDiaryFromTheSecondPageIsAddedToACollection() {
        // The new collection's oid is read from the save reply so the activity can open straight
        // onto it.
        val collectionOid = backend.request(account.token, "POST", "api/v1/diary/collections/save/", mapOf("title" to "旅行"))
            .getAsJsonObject("data").getAsJsonObject("collection").get("oid").asString
        // 31 diaries: the second page of 30 holds one.
        repeat(31) { backend.request(account.token, "POST", "api/v2/diary/create/", mapOf("content" to "第${it + 1}条")) }
        // cursor 30 asks for the list after the first 30, so with 31 diaries it returns the oldest
        // one; single() fails the test if any other count comes back.
        val secondPage = backend.request(account.token, "POST", "api/v1/me/diary/list/", mapOf("cursor" to "30"))
            .getAsJsonObject("data").getAsJsonArray("diaries").single().asJsonObject
        val oldest = secondPage.get("oid").asString
        val oldestText = secondPage.get("content").asString

        ActivityScenario.launch<DiaryCollectionsActivity>(
            Intent(ApplicationProvider.getApplicationContext(), DiaryCollectionsActivity::class.java).putExtra("collection_oid", collectionOid)
        ).use {
            compose.waitUntilShown(hasText("扩充动态"), 15_000)
            compose.onNodeWithText("扩充动态").performClick()
            // Any text containing 条 is taken as the sign that the picker's first page has loaded.
            compose.waitUntilShown(hasText("条", substring = true), 15_000)
            // Scrolls to the item keyed add-diaries-more at the end of the list; the next wait
            // expects the second page's diary to appear after that.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey("add-diaries-more")
            compose.waitUntilShown(hasText(oldestText), 15_000)
            // Items are keyed by diary oid, so scrolling to that key brings the oldest diary into
            // view before it is clicked.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey(oldest)
            compose.onNodeWithText(oldestText).performClick()
            compose.onNodeWithText("完成").performClick()
            // Polls the backend store directly until the diary's collectionOid points at this
            // collection.
            compose.waitUntil(15_000) { backend.store.diaries.getValue(oldest).collectionOid == collectionOid }
            // Back on the detail, the reply's collection shows the added diary at once.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("完成")).fetchSemanticsNodes().isEmpty() }
            compose.waitUntilShown(hasText(oldestText), 15_000)
        }
    }
}
