/*
 * A real coordinator runs on a Default-dispatcher scope with an in-memory persistence map, and
 * each submit supplies its own send lambda. awaitStatus blocks until the coordinator's states flow
 * shows a status for the one key. Snapshots are then handed to CommentComposer, whose isSending
 * and statusText are checked. The map can also be seeded directly to stand for a submission left
 * behind by a dead process.
 */
package sg.weltevio.next.ui.components

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.weltevio.next.data.repository.CommentRejectedException
import sg.weltevio.next.data.repository.CommentSaveResult
import sg.weltevio.next.data.repository.CommentSubmissionCoordinator
import sg.weltevio.next.data.repository.CommentSubmissionPersistence
import sg.weltevio.next.data.repository.CommentSubmitResult
import sg.weltevio.next.domain.model.CommentDraft
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey
import sg.weltevio.next.domain.model.CommentSubmissionStatus

/**
 * The comment field's send, retry and "may have been sent" rules: CommentComposer shows what the
 * submission coordinator behind ChatRepository.submitComment reports.
 */
@RunWith(RobolectricTestRunner::class)
class CommentComposerSubmissionTest {
    /**
     * SupervisorJob keeps one failed send from cancelling the others; tearDown cancels the scope
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stored = mutableMapOf<CommentSubmissionKey, CommentSubmission>()
    private val persistence = object : CommentSubmissionPersistence {
        // Saving always succeeds and overwrites by key.
        override fun save(submission: CommentSubmission): CommentSaveResult {
            stored[submission.key] = submission
            return CommentSaveResult.SAVED
        }
        override fun load(key: CommentSubmissionKey) = stored[key]
        override fun remove(key: CommentSubmissionKey) { stored.remove(key) }
    }
    private val key = CommentSubmissionKey("me", "diary-1")
    private val draft = CommentDraft("owner", "diary-1", "你好")

    @After
    fun tearDown() = scope.cancel()

    /**
     * Waits up to 5 s for the key to reach the status and returns that submission.
     */
    private fun CommentSubmissionCoordinator.awaitStatus(status: CommentSubmissionStatus) = runBlocking {
        withTimeout(5_000) { states.first { it[key]?.status == status } }[key]!!
    }

    @Test
    fun sendingThenSucceeded_clearsTheComposerStatus() {
        val coordinator = CommentSubmissionCoordinator(scope, persistence)
        // The send waits on this deferred, holding the submission in its sending state until the
        // test completes it.
        val reply = CompletableDeferred<Result<String>>()
        val composer = CommentComposer()

        assertEquals(CommentSubmitResult.STARTED, coordinator.submit(key, draft) { reply.await() })
        composer.submission = coordinator.states.value[key]
        assertTrue(composer.isSending)
        // A second tap while the first send runs starts nothing.
        assertEquals(CommentSubmitResult.ALREADY_SENDING, coordinator.submit(key, draft) { Result.success("x") })

        reply.complete(Result.success("comment-1"))
        composer.submission = coordinator.awaitStatus(CommentSubmissionStatus.SUCCEEDED)
        assertEquals(null, composer.statusText)
        assertEquals(false, composer.isSending)
    }

    @Test
    fun failedSend_canBeRetried_butBlankOrTooLongDraftIsRefused() {
        val coordinator = CommentSubmissionCoordinator(scope, persistence)
        // The rejection's message becomes the composer's status text.
        coordinator.submit(key, draft) { Result.failure(CommentRejectedException("留言被拒绝")) }
        val failed = coordinator.awaitStatus(CommentSubmissionStatus.FAILED)
        val composer = CommentComposer().apply { submission = failed }
        assertEquals("留言被拒绝", composer.statusText)

        assertEquals(CommentSubmitResult.STARTED, coordinator.submit(key, draft) { Result.success("comment-2") })
        coordinator.awaitStatus(CommentSubmissionStatus.SUCCEEDED)

        // A blank draft and one of 1,001 characters are refused before any send starts.
        assertEquals(CommentSubmitResult.INVALID_DRAFT, coordinator.submit(key, draft.copy(content = " ")) { Result.success("x") })
        assertEquals(
            CommentSubmitResult.INVALID_DRAFT,
            coordinator.submit(key, draft.copy(content = "字".repeat(1_001))) { Result.success("x") }
        )
    }

    @Test
    fun uncertainSend_needsConfirmationOfThatAttemptBeforeRetrying() {
        // A send that outlives the timeout may have reached the server.
        val coordinator = CommentSubmissionCoordinator(scope, persistence, timeoutMillis = 50)
        // This send never completes, so the 50 ms timeout leaves it uncertain.
        coordinator.submit(key, draft) { CompletableDeferred<Result<String>>().await() }
        val uncertain = coordinator.awaitStatus(CommentSubmissionStatus.UNCERTAIN)
        assertEquals("留言可能已发送，请先刷新确认", CommentComposer().apply { submission = uncertain }.statusText)

        // Retrying without an attempt id, or with a different one, is refused; only the uncertain
        // attempt's own id starts a new send.
        assertEquals(CommentSubmitResult.CONFIRM_UNCERTAIN, coordinator.submit(key, draft) { Result.success("x") })
        assertEquals(CommentSubmitResult.CONFIRM_UNCERTAIN, coordinator.submit(key, draft, "older-id") { Result.success("x") })
        assertEquals(CommentSubmitResult.STARTED, coordinator.submit(key, draft, uncertain.id) { Result.success("comment-3") })
        coordinator.awaitStatus(CommentSubmissionStatus.SUCCEEDED)
    }

    @Test
    fun sendCutOffByProcessDeath_isRestoredAsUncertain() {
        stored[key] = CommentSubmission("attempt-1", key, draft, CommentSubmissionStatus.SENDING)
        // restore turns the leftover sending state into uncertain, both in the result and in what
        // it saves back.
        val restored = CommentSubmissionCoordinator(scope, persistence).restore(key)
        assertEquals(CommentSubmissionStatus.UNCERTAIN, restored?.status)
        assertEquals(CommentSubmissionStatus.UNCERTAIN, stored[key]?.status)
    }
}
