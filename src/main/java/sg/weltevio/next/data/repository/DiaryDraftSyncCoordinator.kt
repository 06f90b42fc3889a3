/*
 * Keeps the signed-in owner's local diary drafts in step with the cloud and runs refresh, delete
 * and publish requests for that owner. A collector on the owners flow runs one sync queue per
 * owner and cancels it when the owner changes. Sync requests pass through a conflated channel, so
 * many requests are served by one batch. Every cloud call shares a single mutex. Each step checks
 * the current owner again and turns failures into Result values, while cancellation still
 * propagates.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.LocalDiaryDrafts
import sg.weltevio.next.domain.model.CloudDiaryDraftPage
import sg.weltevio.next.domain.model.Diary

/**
 * Uploads local diary drafts in the background and publishes drafts as diaries.
 */
class DiaryDraftSyncCoordinator(
    private val scope: CoroutineScope,
    private val owners: Flow<String?>,
    internal val storeForOwner: (String) -> LocalDiaryDrafts,
    internal val remote: DiaryDraftRemote,
    private val canSync: (String) -> Boolean = { true },
    private val automaticBackupIntervalMillis: Long = 60_000L,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val retryDelaysMillis: List<Long> = listOf(2_000L, 8_000L, 30_000L),
    private val networkTimeoutMillis: Long = 25_000L,
) {
    // Written by the owner collector and read by requestSync, which may run on other threads.
    @Volatile
    internal var activeOwnerId: String? = null
    // Conflated, so it holds at most the latest owner id and a burst of requests collapses into
    // one.
    private val requests = Channel<String>(Channel.CONFLATED)
    // Serializes cloud calls.
    internal val networkMutex = Mutex()
    // Keyed by a pair whose first element is the owner id. Entries are finished by syncBatch while
    // the network mutex is held.
    internal val pendingPublicationCleanup = mutableMapOf<Pair<String, String>, Published>()

    init {
        // collectLatest cancels the running queue loop when a different owner arrives. A null
        // owner leaves no queue running.
        scope.launch {
            owners.distinctUntilChanged().collectLatest { ownerId ->
                activeOwnerId = ownerId
                if (ownerId != null) runQueue(ownerId)
            }
        }
    }

    /** Schedules a sync for [ownerId] unless another owner is active. */
    fun requestSync(ownerId: String) {
        // A blank id is dropped. A request for a non-active owner is dropped while another owner
        // is active.
        if (!ownerId.isBlank() && (activeOwnerId == null || activeOwnerId == ownerId)) requests.trySend(ownerId)
    }

    // The work runs in the coordinator's scope and waits for the network mutex, so it queues
    // behind any batch in progress.
    suspend fun refresh(ownerId: String): Result<CloudDiaryDraftPage> = scope.async {
        networkMutex.withLock { resultOf { RefreshAndMerge(this@DiaryDraftSyncCoordinator, ownerId)() } }
    }.await()

    // The draft is removed locally first. The cloud side is left to the next sync batch.
    suspend fun delete(ownerId: String, clientId: String): Result<Unit> = resultOf {
        requireCurrentOwner(ownerId)
        storeForOwner(ownerId).deleteDraft(clientId)
        requestSync(ownerId)
    }

    suspend fun publish(ownerId: String, clientId: String, expectedVersion: Long? = null): Result<Diary> {
        // If an expected version is given, a missing draft also fails, because its null version
        // never equals the expected one. Without it, a null draft is passed on unchanged.
        val requested = resultOf {
            requireCurrentOwner(ownerId)
            storeForOwner(ownerId).getDraft(clientId).also { draft ->
                if (expectedVersion != null && draft?.localVersion != expectedVersion) {
                    throw IOException("草稿已在其他页面更新，请重新打开后发布。")
                }
            }
        }.getOrElse { return Result.failure(it) }
        // Run the publication in the coordinator's scope rather than the caller's.
        return scope.async {
            PublishWithNetworkLock(this@DiaryDraftSyncCoordinator, ownerId, clientId, requested)(this)
        }.await()
    }

    // Loops until cancelled by an owner switch. With the default delays, a batch that keeps
    // failing runs up to four times, after waits of 2, 8 and 30 seconds.
    internal suspend fun runQueue(ownerId: String) {
        while (true) {
            if (requests.receive() != ownerId) continue
            // A failure here means the owner changed during the wait, so the request is skipped.
            if (resultOf { awaitAutomaticBackupWindow(ownerId) }.isFailure) continue
            // Drop requests that arrived meanwhile; one batch covers them.
            while (requests.tryReceive().isSuccess) Unit
            var needsRetry = syncBatch(ownerId)
            for (delayMillis in retryDelaysMillis) {
                if (!needsRetry) break
                delay(delayMillis)
                // An owner switch during a retry wait ends the retries for this request.
                if (resultOf { awaitAutomaticBackupWindow(ownerId) }.isFailure) break
                needsRetry = syncBatch(ownerId)
            }
        }
    }

    /**
     * Waits until the owner's automatic backup interval allows the next upload.
     */
    private suspend fun awaitAutomaticBackupWindow(ownerId: String) {
        // The owner is checked both before and after the wait, because the account can change
        // during the delay.
        requireCurrentOwner(ownerId)
        val store = storeForOwner(ownerId)
        delay(store.automaticBackupDelay(now(), automaticBackupIntervalMillis))
        requireCurrentOwner(ownerId)
    }

    /**
     * Reserves the automatic backup slot while the network mutex is held, then runs [block].
     */
    internal suspend fun <T> automaticBackupRequest(ownerId: String, block: suspend () -> T): T {
        // The wait happens outside the mutex so other cloud calls are not blocked. It loops until
        // a slot is actually reserved.
        val store = storeForOwner(ownerId)
        while (true) {
            requireCurrentOwner(ownerId)
            delay(store.automaticBackupDelay(now(), automaticBackupIntervalMillis, false))
            val result = networkMutex.withLock {
                requireCurrentOwner(ownerId)
                // The schedule may have changed while waiting for the mutex; re-check before reserving the slot.
                if (store.automaticBackupDelay(now(), automaticBackupIntervalMillis, false) > 0) return@withLock null
                store.markAutomaticBackupStarted(now())
                // Errors from block are captured inside the lock and rethrown only after the mutex
                // is released.
                resultOf { block() }
            }
            if (result != null) return result.getOrThrow()
        }
    }

    // Returns true when the caller should retry. That happens when any step failed, when the whole
    // batch threw, or when reconciliation is still needed afterwards.
    private suspend fun syncBatch(ownerId: String): Boolean {
        var hadFailure = false
        var needsReconciliation = false
        val batch = resultOf {
            requireCurrentOwner(ownerId)
            val store = storeForOwner(ownerId)
            var reconcileFailed = false
            networkMutex.withLock {
                // Finish publications whose cleanup is still pending before reconciling.
                for ((key, publication) in pendingPublicationCleanup.filterKeys { it.first == ownerId }.toList()) {
                    resultOf {
                        CompletePublishCleanup(store, key, publication, this@DiaryDraftSyncCoordinator).invoke()
                    }.onFailure { hadFailure = true }
                }
            }
            if (store.needsCloudReconciliation()) {
                networkMutex.withLock {
                    // The listing step sets this flag, and after a failure it decides whether the
                    // final merge is skipped.
                    val listed = Ref.BooleanRef()
                    resultOf { ListDraftsForReconciliation(this@DiaryDraftSyncCoordinator, ownerId, listed, store)() }
                        .onFailure { hadFailure = true; reconcileFailed = listed.element }
                }
            }
            for (tombstone in store.pendingDeletes()) {
                resultOf { DeleteDraftBatch(this@DiaryDraftSyncCoordinator, ownerId, store, tombstone)() }
                    .onFailure { hadFailure = true }
            }
            // Recovered copies and drafts with a cloud conflict stay local.
            val dirty = (if (canSync(ownerId)) store.listDrafts() else emptyList())
                .filter { it.isDirty && it.recoveryOfClientId == null && it.cloudConflictRevision == null }
            for (draft in dirty) {
                resultOf { QueuedDraftBackup(this@DiaryDraftSyncCoordinator, ownerId, draft, store)() }
                    .onFailure { hadFailure = true }
            }
            // After a failed batch, flush the local state once more unless reconciliation failed.
            if (hadFailure && !reconcileFailed) {
                // This merge's own result is discarded, because the batch is already counted as
                // failed.
                networkMutex.withLock { resultOf { CloudDraftMerge(this@DiaryDraftSyncCoordinator, ownerId, store)() } }
            }
            needsReconciliation = store.needsCloudReconciliation()
        }
        return hadFailure || batch.isFailure || needsReconciliation
    }

    internal suspend fun requireCurrentOwner(ownerId: String) {
        // Compares against the first value the owners flow yields, not against activeOwnerId.
        if (ownerId.isBlank() || owners.first() != ownerId) {
            throw IOException("账号已切换，请重新打开草稿箱。")
        }
    }

    // withTimeoutOrNull yields null only on timeout, because block returns a non-null Result. That
    // null becomes an IOException failure.
    internal suspend fun <T> timed(block: suspend () -> Result<T>): Result<T> =
        withTimeoutOrNull(networkTimeoutMillis) { block() }
            ?: Result.failure(IOException("云端暂未响应，本机草稿已保留。"))

    // The local snapshot and the diary it became, kept until publication cleanup succeeds.
    internal data class Published(
        val snapshot: LocalDiaryDraft,
        val diary: Diary,
    )

    internal suspend fun <T> resultOf(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (error: Exception) {
            // Cancellation is rethrown so owner switches and scope cancellation still stop the
            // coroutine instead of being reported as failed results.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
}
