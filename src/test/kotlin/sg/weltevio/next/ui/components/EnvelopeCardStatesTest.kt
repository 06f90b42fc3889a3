/*
 * Drives the home envelope stack against a BackendStandIn whose new diaries are stored as
 * rejected, then tries the rejected card's two actions through the UI. The test signs in, posts
 * one diary and loads the listing into diaryRepository before composing. ExpressEnvelopeStack is
 * composed with no moments, so the only clickable card is the status card built from
 * homeMomentStatusItems. Re-editing is observed through the onReEditRejectedDiary callback and the
 * stored diary's deletedAt. The refused delete is observed through the toast that ShadowToast
 * records.
 */
package sg.weltevio.next.ui.components

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.ReplyThreadToasts
import stub.backend.BackendStandIn

/** The group card of a diary the stand-in's review rejected: re-edit and delete. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class EnvelopeCardStatesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aRejectedDiaryIsReEditedWithoutDeletingAndARefusedDeleteKeepsItsCard() = runBlocking<Unit> {
        val app = compose.activity.application as NextApplication
        // The account must exist on the backend before login, which gives the app its session for
        // the later repository calls.
        val me = backend.createUser("13900000101", "password123", "小满")
        app.authRepository.login("13900000101", "password123").getOrThrow()
        // Set before the create request, so the diary stored by that request gets the rejected
        // status.
        backend.store.newDiaryStatus = "rejected"
        backend.request(me.token, "POST", "api/v1/diary/create/", mapOf("content" to "没能通过审核的一篇"))
        // single fails the test unless this account owns exactly one diary.
        val diary = backend.store.diaries.values.single { it.ownerOid == me.oid }
        // Loads the listing so homeMomentStatusItems already holds the rejected diary when
        // composition starts collecting it.
        app.diaryRepository.listMomentsV2().getOrThrow()
        val reEdited = mutableListOf<String>()
        compose.setContent {
            val statuses by app.diaryRepository.homeMomentStatusItems.collectAsState()
            ExpressEnvelopeStack(
                moments = emptyList(),
                statuses = statuses,
                diaryRepository = app.diaryRepository,
                chatRepository = app.chatRepository,
                stickerRepository = app.stickerRepository,
                onNavigateToUserProfile = {},
                onReEditRejectedDiary = { diaryOid, _ -> reEdited += diaryOid },
            )
        }
        val card = hasClickAction() and hasContentDescription("未通过同频审核")
        waitFor(card)

        // Re-editing opens the composer; the original goes only once the new one is published.
        compose.onNode(card).performClick()
        waitFor(hasText("重新编辑"))
        compose.onNodeWithText("重新编辑").performClick()
        // Exactly one element means the single click fired the callback once, with the stored
        // diary's oid.
        assertEquals(listOf(diary.oid), reEdited)
        // Re-editing alone leaves the server copy in place.
        assertNull(diary.deletedAt)

        // Deleted meanwhile on another device, the delete here is refused and the card stays.
        backend.request(me.token, "POST", "api/v1/diary/delete/", mapOf("diary_oid" to diary.oid))
        compose.onNode(card).performClick()
        waitFor(hasText("重新编辑"))
        compose.onNodeWithText("删除").performClick()
        waitFor(hasText("删除动态"))
        // The first delete click opens a confirmation whose title is matched above; this second
        // click confirms it.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "删除失败，请稍后再试" }
        // After the refused delete the card is still in the tree.
        waitFor(card)
    }

    /**
     * Each poll idles the Robolectric main looper so work posted to it can run.
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        /**
         * JvmField exposes a public static field, as ClassRule needs, so one backend serves the
         * whole class.
         */
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
