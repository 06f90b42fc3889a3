/*
 * Each test signs a new phone number into the app against one backend started for the class. It
 * then drives diaries either through the repository or through the per-owner draft store and the
 * sync coordinator. Each test checks both local state and what the backend returns or holds.
 * Accounts that need cloud drafts are granted Pro before they log in.
 */
package sg.weltevio.next.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.domain.model.DiaryAudience
import stub.backend.BackendStandIn

/** The diary jobs through the repository and coordinator NextApplication builds, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiaryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<NextApplication>()

    /**
     * Returns the backend account so tests have its oid, which scopes the draft store, and its
     * token for direct requests.
     */
    private fun signIn(phone: String, pro: Boolean = false): BackendStandIn.Account = runBlocking {
        val account = backend.createUser(phone, "password1", "Ann")
        if (pro) backend.grantPro(account.oid)
        app.authRepository.login(phone, "password1").getOrThrow()
        account
    }

    @Test
    fun diaryIsCreatedListedAndDeleted() = runBlocking {
        signIn("13800000001")
        val repository = app.diaryRepository
        val created = repository.createDiary("今天的风很轻", DiaryAudience.allOpen()).getOrThrow()

        // refreshOwnDiaries reads the server page, while allDiaries is the local flow; both must
        // hold the new diary.
        val page = repository.refreshOwnDiaries().getOrThrow()
        assertEquals(listOf("今天的风很轻"), page.diaries.map { it.content })
        assertEquals(listOf(created.oid), repository.allDiaries.first().map { it.oid })

        repository.deleteDiary(created.oid).getOrThrow()
        // After deletion the diary is gone from the local lookup and from the server list alike.
        assertNull(repository.getDiaryByOid(created.oid))
        assertTrue(repository.refreshOwnDiaries().getOrThrow().diaries.isEmpty())
    }

    @Test
    fun draftIsPublishedThroughTheCoordinatorAndLeavesTheStore() = runBlocking {
        val owner = signIn("13800000002").oid
        val store = DiaryDraftStore(app, owner)
        val draft = store.saveDraft(null, DiaryDraft("草稿里的一句话", audience = DiaryAudience.allOpen()))

        // Publishing names the draft by its client id and the local version that was saved.
        val diary = app.diaryDraftSyncCoordinator.publish(owner, draft.clientId, draft.localVersion).getOrThrow()

        assertEquals("草稿里的一句话", diary.content)
        // A successful publish removes the draft from the store.
        assertNull(store.getDraft(draft.clientId))
        assertEquals(listOf(diary.oid), app.diaryRepository.refreshOwnDiaries().getOrThrow().diaries.map { it.oid })
    }

    @Test
    fun anUnfinishedEarlierAttemptIsNotPublishedAgain() = runBlocking {
        val owner = signIn("13800000003").oid
        val store = DiaryDraftStore(app, owner)
        val draft = store.saveDraft(null, DiaryDraft("只发一次"))
        // A publication whose outcome never came back leaves its marker behind.
        store.drafts.beginPublication(draft.clientId, draft)

        // No version is passed here. Because the earlier marker is present, the coordinator
        // reports the outcome as unknown instead of sending a second copy.
        val result = app.diaryDraftSyncCoordinator.publish(owner, draft.clientId)

        assertTrue(result.exceptionOrNull() is DiaryPublicationOutcomeUnknownException)
        // The draft stays in the store and nothing reaches the server, so no duplicate diary can
        // appear.
        assertEquals("只发一次", store.getDraft(draft.clientId)?.draft?.content)
        assertTrue(app.diaryRepository.refreshOwnDiaries().getOrThrow().diaries.isEmpty())
    }

    @Test
    fun cloudDraftsFromAnotherDeviceAreMergedOnRefresh() = runBlocking {
        val account = signIn("13800000004", pro = true)
        val owner = account.oid
        // A draft saved under a different client_id, as another device would save it.
        backend.request(account.token, "POST", "api/v1/diary/cloud-drafts/save/", mapOf("client_id" to "other-phone", "content" to "在另一台手机上写的"))

        app.diaryDraftSyncCoordinator.refresh(owner).getOrThrow()

        val merged = DiaryDraftStore(app, owner).listDrafts().single()
        assertEquals("在另一台手机上写的", merged.draft.content)
        // The merged draft is linked to its cloud copy and has no unsynced local changes.
        assertTrue(merged.cloudOid != null && !merged.isDirty)
    }

    @Test
    fun aProUsersDraftIsBackedUpToTheCloud() = runBlocking {
        val owner = signIn("13800000005", pro = true).oid
        val store = DiaryDraftStore(app, owner)
        val draft = store.saveDraft(null, DiaryDraft("要备份的草稿"))
        // The last automatic backup was a full interval ago, so the next one may start now.
        store.drafts.markAutomaticBackupStarted(System.currentTimeMillis() - 60_000L)

        // requestSync is repeated every 50 ms until the draft gets a cloud oid, giving up after 10
        // seconds.
        withTimeout(10_000L) {
            while (store.getDraft(draft.clientId)?.cloudOid == null) {
                app.diaryDraftSyncCoordinator.requestSync(owner)
                delay(50L)
            }
        }

        // The backend store is shared by all tests, so it is filtered to this owner.
        assertEquals(listOf("要备份的草稿"), backend.store.cloudDrafts.values.filter { it.ownerOid == owner }.map { it.content })
    }

    companion object {
        private val backend = BackendStandIn()

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend.start()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }
}
