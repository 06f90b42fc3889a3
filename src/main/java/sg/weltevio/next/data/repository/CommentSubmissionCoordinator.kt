/*
 * Tracks one comment submission per key, publishing each one's state through a StateFlow map and
 * mirroring it to CommentSubmissionPersistence. submit validates the draft and reloads any stored
 * state through restore. It refuses duplicate sends, unconfirmed resends of uncertain submissions
 * and work beyond maxConcurrent. Otherwise it launches a coroutine that saves the record, calls
 * send under a timeout and records the outcome through finish. Changes to jobs and the state map
 * all happen under one lock, and finish only updates an entry that is still SENDING with the same
 * id, so results from replaced or cancelled attempts are dropped.
 */
package sg.weltevio.next.data.repository

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException
import sg.weltevio.next.domain.model.CommentDraft
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey
import sg.weltevio.next.domain.model.CommentSubmissionStatus

class CommentSubmissionCoordinator(
    private val scope: CoroutineScope,
    private val persistence: CommentSubmissionPersistence,
    private val timeoutMillis: Long = 60_000L,
    private val maxConcurrent: Int = 4,
) {
    /**
     * Reentrant monitor, so restore and finish can run while submit or cancelForAccountChange
     * already holds it.
     */
    private val lock = Any()
    /**
     * At most one job per key; its size is what maxConcurrent limits.
     */
    private val jobs = mutableMapOf<CommentSubmissionKey, Job>()
    private val mutableStates = MutableStateFlow<Map<CommentSubmissionKey, CommentSubmission>>(emptyMap())
    val states: StateFlow<Map<CommentSubmissionKey, CommentSubmission>> = mutableStates.asStateFlow()

    /**
     * Prefers the in-memory entry. Otherwise it loads from persistence, ignores a record stored
     * under a different key, and publishes the record so later calls find it in memory.
     */
    fun restore(key: CommentSubmissionKey): CommentSubmission? = synchronized(lock) {
        val current = mutableStates.value[key]
        if (current != null) return@synchronized current
        val persisted = persistence.load(key)?.takeIf { it.key == key }?.let { item ->
            // A submission persisted while sending may or may not have reached the server.
            val normalized = if (item.status == CommentSubmissionStatus.SENDING) {
                // Saved back so a later reload also sees UNCERTAIN.
                item.copy(status = CommentSubmissionStatus.UNCERTAIN).also(persistence::save)
            } else item
            publish(normalized)
            normalized
        }
        persisted
    }

    fun submit(
        key: CommentSubmissionKey,
        draft: CommentDraft,
        confirmedUncertainId: String? = null,
        send: suspend () -> Result<String>,
    ): CommentSubmitResult = synchronized(lock) {
        // A missing reply target counts as length 0, so only an attached target's content (over
        // 500) or name (over 100) can fail here.
        if (
            draft.diaryOid != key.diaryOid ||
            draft.content.isBlank() ||
            draft.content.length > 1_000 ||
            draft.diaryOwnerOid.isBlank() ||
            (draft.replyTarget?.content ?: "").length > 500 ||
            (draft.replyTarget?.name ?: "").length > 100
        ) return@synchronized CommentSubmitResult.INVALID_DRAFT
        // Loads a record from an earlier session, so its SENDING or UNCERTAIN state is checked
        // below.
        val current = restore(key)
        if (jobs[key]?.isActive == true || current?.status == CommentSubmissionStatus.SENDING) {
            return@synchronized CommentSubmitResult.ALREADY_SENDING
        }
        // A resend needs the uncertain submission's id. For example, with state UNCERTAIN and id
        // "a", a null id returns CONFIRM_UNCERTAIN while "a" proceeds under a fresh id.
        if (current?.status == CommentSubmissionStatus.UNCERTAIN && confirmedUncertainId != current.id) {
            return@synchronized CommentSubmitResult.CONFIRM_UNCERTAIN
        }
        // With the default of 4, a fifth concurrent key gets BUSY until a job's completion handler
        // removes its entry.
        if (jobs.size >= maxConcurrent) return@synchronized CommentSubmitResult.BUSY
        // A fresh UUID per attempt lets finish, acknowledgeUncertain and discardRetained ignore
        // callers holding an older attempt.
        val sending = CommentSubmission(
            id = UUID.randomUUID().toString(),
            key = key,
            draft = draft,
            status = CommentSubmissionStatus.SENDING,
        )
        publish(sending)
        lateinit var job: Job
        // LAZY start registers the job and its completion handler before the body can run and
        // finish.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Persisted before sending, so a crash mid-send leaves a SENDING record that
                // restore turns into UNCERTAIN.
                val saveResult = persistence.save(sending)
                if (saveResult != CommentSaveResult.SAVED) {
                    finish(
                        sending,
                        CommentSubmissionStatus.FAILED,
                        message = if (saveResult == CommentSaveResult.FULL) {
                            "保留的未完成留言较多，请先处理或放弃旧留言，再发送"
                        } else {
                            "暂时无法保存留言，请稍后再试"
                        },
                    )
                    return@launch
                }
                // A timeout throws TimeoutCancellationException, which the catch below classes as
                // uncertain.
                val result = withTimeout(timeoutMillis) { send() }
                if (result.isSuccess) {
                    finish(sending, CommentSubmissionStatus.SUCCEEDED, oid = result.getOrNull())
                    return@launch
                }
                val error = result.exceptionOrNull()
                // The failure message is capped at 200 characters.
                finish(
                    sending,
                    if (error.isUncertain()) CommentSubmissionStatus.UNCERTAIN else CommentSubmissionStatus.FAILED,
                    message = error?.message?.take(200),
                )
            } catch (exception: Exception) {
                finish(
                    sending,
                    if (exception.isUncertain()) CommentSubmissionStatus.UNCERTAIN else CommentSubmissionStatus.FAILED,
                )
                // Rethrown so the coroutine still completes as cancelled, including after a
                // timeout.
                if (exception is CancellationException) throw exception
            }
        }
        jobs[key] = job
        // Removes the entry only if it is still this job, so a newer job for the same key stays
        // registered.
        job.invokeOnCompletion {
            synchronized(lock) { if (jobs[key] === job) jobs.remove(key) }
        }
        job.start()
        CommentSubmitResult.STARTED
    }

    /**
     * Applies only when id and UNCERTAIN status both match; otherwise nothing happens.
     */
    fun acknowledgeUncertain(key: CommentSubmissionKey, id: String) = synchronized(lock) {
        val current = mutableStates.value[key] ?: return@synchronized
        if (current.id == id && current.status == CommentSubmissionStatus.UNCERTAIN) {
            val resolved = current.copy(status = CommentSubmissionStatus.SUCCEEDED, failureMessage = null)
            persistence.save(resolved)
            publish(resolved)
        }
    }

    /**
     * Clears the stored record but keeps a DISCARDED copy in states.
     */
    fun discardRetained(key: CommentSubmissionKey, id: String) = synchronized(lock) {
        val current = mutableStates.value[key] ?: return@synchronized
        if (
            current.id == id &&
            current.status in setOf(CommentSubmissionStatus.FAILED, CommentSubmissionStatus.UNCERTAIN)
        ) {
            persistence.remove(key)
            publish(current.copy(status = CommentSubmissionStatus.DISCARDED))
        }
    }

    /**
     * Marks in-flight entries UNCERTAIN and saves them before clearing the map, because finish
     * needs the SENDING entry to be present. When the cancelled coroutines later call finish, they
     * find no entry and do nothing.
     */
    fun cancelForAccountChange() = synchronized(lock) {
        jobs.keys.toList().forEach { key ->
            mutableStates.value[key]?.let { finish(it, CommentSubmissionStatus.UNCERTAIN) }
        }
        val pending = jobs.values.toList()
        jobs.clear()
        pending.forEach(Job::cancel)
        mutableStates.value = emptyMap()
    }

    private fun finish(
        sending: CommentSubmission,
        status: CommentSubmissionStatus,
        oid: String? = null,
        message: String? = null,
    ) = synchronized(lock) {
        val current = mutableStates.value[sending.key]
        // Ignores results that arrive after a replacement, discard or account change.
        if (current?.id == sending.id && current.status == CommentSubmissionStatus.SENDING) {
            val completed = sending.copy(status = status, commentOid = oid, failureMessage = message)
            persistence.save(completed)
            publish(completed)
        }
    }

    private fun publish(state: CommentSubmission) {
        // The copy keeps insertion order, and an updated key keeps its original position, so
        // "oldest" means first inserted.
        val next = mutableStates.value.toMutableMap().apply { put(state.key, state) }
        // Keep at most 32 entries, evicting the oldest ones that are not currently sending.
        while (next.size > 32) {
            val removable = next.entries.firstOrNull { it.value.status != CommentSubmissionStatus.SENDING }?.key
                ?: break
            next.remove(removable)
        }
        mutableStates.value = next
    }

    /**
     * A 4xx other than 408 counts as a definite failure. Status 5xx, 408, other errors and null
     * count as uncertain; for example, 409 gives FAILED and 503 gives UNCERTAIN.
     */
    private fun Throwable?.isUncertain(): Boolean {
        return when (this) {
            is CommentRejectedException -> false
            is HttpException -> code() !in 400..499 || code() == 408
            else -> true
        }
    }
}
