/*
 * Tests that DiaryDraftStore keeps drafts on disk. A draft saved for one owner is read back by a
 * fresh LocalDiaryDrafts over that owner's file, and a draft left in the old SharedPreferences
 * moves into the first store opened. afterRestart works out the file path from the owner on its
 * own, so the test also fixes where each owner's drafts are stored.
 */
package sg.weltevio.next.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.domain.model.DiaryAudience

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiaryDraftStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** A fresh ledger over the owner's draft file, as the next process start reads it. */
    private fun afterRestart(owner: String): LocalDiaryDrafts {
        // The file name is the SHA-256 of the owner in lowercase hex, two characters per byte and
        // 64 in all. Masking with 0xff stops a negative byte from formatting as ffffff80 instead
        // of 80.
        val bucket = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return LocalDiaryDrafts(AtomicDiaryDraftPersistence(File(context.filesDir, "diary_drafts_v2/$bucket.json")))
    }

    @Test
    fun draftIsKeptAcrossARestart() {
        val store = DiaryDraftStore(context, "owner-a")
        // saveDraft returns the stored entry, whose clientId identifies the draft after the
        // restart.
        val saved = store.saveDraft(null, DiaryDraft("还没写完的一天", audience = DiaryAudience.allClosed()))

        val restored = afterRestart("owner-a")

        assertEquals(saved.clientId, restored.getActiveDraft()?.clientId)
        assertEquals("还没写完的一天", restored.getDraft(saved.clientId)?.draft?.content)
        assertEquals(DiaryAudience.allClosed(), restored.getDraft(saved.clientId)?.draft?.audience)
        // Another owner's file holds none of it.
        assertNull(afterRestart("owner-b").getDraft(saved.clientId))
    }

    @Test
    fun legacyPreferencesDraftMovesIntoTheFirstOwnersStore() {
        // commit writes at once, so the old draft is in place before any store is built.
        context.getSharedPreferences("diary_draft_prefs", 0).edit()
            .putString("draft_content", "旧版本的草稿")
            .commit()

        val first = DiaryDraftStore(context, "owner-c")
        val second = DiaryDraftStore(context, "owner-d")

        assertEquals(listOf("旧版本的草稿"), first.listDrafts().map { it.draft.content })
        // The second owner finds nothing, so the old draft is moved once rather than copied to
        // every owner.
        assertEquals(emptyList<String>(), second.listDrafts().map { it.draft.content })
        // The old key is gone after the move.
        assertEquals(false, context.getSharedPreferences("diary_draft_prefs", 0).contains("draft_content"))
    }
}
