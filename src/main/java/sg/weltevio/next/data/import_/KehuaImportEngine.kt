/*
 * Imports a diary archive into a server-side import job. The ZIP is parsed locally through
 * KehuaArchive, its items are registered with the server in batches, and each item's images are
 * uploaded to signed URLs before the item is committed, followed at the end by the whole job.
 * Every change is published as a copied State through one StateFlow. Per-item server state is
 * cached in clientId-keyed maps: syncFromExistingJob replaces these maps whenever a JobOut
 * arrives, and applyUploadResult updates them as uploads finish. startImport and resume pass
 * through prepareServerJob before startUploadLoop. The sequential upload loop runs in the engine's
 * own scope, outside the lock those entry points take.
 */
package sg.weltevio.next.data.import_

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserStore
import java.util.concurrent.TimeUnit

/**
 * Singleton engine for 客话 archive import. Parses the ZIP locally
 * and drives create/resume/upload/complete via [KehuaImportApi].
 */
class KehuaImportEngine private constructor(
    internal val context: Context,
    internal val api: KehuaImportApi,
) {

    /**
     * Used only for the PUTs to signed image URLs in uploadSignedKehuaImage. Its read and write
     * timeouts apply to each socket operation, not to a whole upload; the overall per-attempt
     * limit comes from calculateUploadAttemptTimeoutMs.
     */
    internal val cosUploadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // region Phase

    sealed class Phase {
        // Nothing known yet: bootstrap found no job, or the engine is freshly created.
        object Idle                      : Phase()
        // Set by startImport while the ZIP is being read and parsed.
        object Extracting                : Phase()
        // Set by prepareServerJob while it queries, creates or extends the server job, after local
        // parsing has already finished.
        object Parsing                   : Phase()
        object Uploading                 : Phase()
        // Set by cancelImport before its server call; the upload loop checks for it before each
        // item and stops there.
        object Canceling                 : Phase()
        // Reached when cancelImport succeeds, or at once when there was no job oid to cancel.
        object Canceled                  : Phase()
        /** All items DONE/SKIPPED. */
        object Completed                 : Phase()
        /** Job exists but no upload loop is running. */
        object Paused                    : Phase()
        /** Active job hash != selected ZIP; user must discard the existing job or keep it. */
        object AwaitingResumeDecision    : Phase()
        // Carries a user-facing message built from the failing step and the exception message.
        data class Failed(val message: String) : Phase()
    }

    // endregion

    // region Failed item detail

    data class FailedImportItem(
        val clientId: String,
        val itemOid: String?,
        val date: java.util.Date?,
        val snippet: String,
        val imageCount: Int,
        val hasVideo: Boolean,
        val reason: String,
    )

    // endregion

    // region State

    data class State(
        val phase: Phase = Phase.Idle,
        val jobOid: String? = null,
        val totalDiaries: Int = 0,
        val totalImages: Int = 0,
        val totalVideosSkipped: Int = 0,
        val doneDiaries: Int = 0,
        val doneImages: Int = 0,
        val completedItems: Int = 0,
        val failedItems: Int = 0,
        val failedItemDetails: List<FailedImportItem> = emptyList(),
        val retryingClientId: String? = null,
        val currentItemDate: java.util.Date? = null,
        val currentItemSnippet: String? = null,
        val currentItemUploadedImageBytes: Long = 0L,
        val currentItemTotalImageBytes: Long = 0L,
        val currentItemImageCount: Int = 0,
        val zipSizeBytes: Long = 0L,
        val pendingConflictJob: JobOut? = null,
        /** True after a job with previous completed imports was detected on this server. */
        val hasCompletedBefore: Boolean = false,
    )

    /**
     * The only writer of State. Each update reads value, copies it and writes it back, so later
     * fields set in a copy overwrite earlier ones.
     */
    internal val _state = MutableStateFlow(State())
    /**
     * Read-only view for observers; it always holds the latest copied State.
     */
    val state: StateFlow<State> = _state.asStateFlow()

    // endregion

    // region Engine internals

    private var loopJob: Job? = null

    /**
     * Owns the upload loop and the retry upload. Its SupervisorJob keeps one failed child from
     * cancelling the scope, and the scope is never cancelled, so it lives as long as the
     * singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serialize startImport / resume / retryFailedItem to avoid double-parse races. */
    private val mutex = Mutex()

    /** Parsed items of the selected ZIP, kept so resume() and retryFailedItem() can reuse them. */
    private var localItems: List<KehuaArchive.Item> = emptyList()
    /**
     * The last JobOut passed to syncFromExistingJob; ensureServerItems needs it as the starting
     * point for registering missing items.
     */
    private var serverJob: JobOut? = null
    private var localArchive: KehuaArchive.Parsed? = null
    private var manifestHash: String = ""
    /**
     * The item state the engine currently believes the server holds, keyed by clientId. The upload
     * loop, completeServerJob and rebuildFailedItemDetails read it; applyUploadResult overwrites
     * entries locally until the next job sync.
     */
    private val serverItemStateByClientId = hashMapOf<String, KehuaItemState>()
    /**
     * Server item oid for each clientId. Uploads and retries need it, and an item without one
     * cannot be uploaded.
     */
    private val serverItemOidByClientId = hashMapOf<String, String>()
    /**
     * Full server item, used as a fallback for failed-item details when the local ZIP item is not
     * loaded.
     */
    private val serverItemByClientId = hashMapOf<String, ItemOut>()
    /**
     * Locally produced failure reasons. These take priority over the server's errorMessage in
     * failed-item details. Job syncs keep them; resume and successful uploads clear them.
     */
    private val localFailureReasonByClientId = hashMapOf<String, String>()

    // endregion

    // region Public surface

    val hasLocalItems: Boolean
        get() = localItems.isNotEmpty()

    /** Check whether server already has a queued job for the user; used to prompt resume. */
    suspend fun bootstrap() {
        // Leaves state untouched while an upload loop is running, so a running import is not reset
        // to Paused or Idle.
        if (loopJob?.isActive == true) return
        // Any failure other than real coroutine cancellation is swallowed, and the state stays as
        // it was. A timeout counts as an ordinary failure here.
        runCatching {
            val envelope = api.getActiveJob()
            val activeJob = envelope.data.job
            val hasCompleted = envelope.data.hasCompleted
            val completedJob = envelope.data.completedJob
            // An unfinished job always comes back as Paused. localItems may be empty at this
            // point, so resume returns false until the original ZIP is parsed again through
            // startImport.
            if (activeJob != null) {
                manifestHash = activeJob.manifestHash
                syncFromExistingJob(activeJob)
                _state.value = _state.value.copy(
                    phase = Phase.Paused,
                    hasCompletedBefore = hasCompleted,
                )
            } else if (completedJob != null) {
                syncFromExistingJob(completedJob)
                // With no active job, a finished job decides between Completed, which drops the
                // oid, and Paused, which keeps the oid so the remaining items can be resumed.
                val fullyImported = KehuaImportReconciliation.isFullyImported(completedJob)
                _state.value = _state.value.copy(
                    phase = if (fullyImported) Phase.Completed else Phase.Paused,
                    jobOid = if (!fullyImported) completedJob.oid else null,
                    hasCompletedBefore = fullyImported,
                )
            } else {
                _state.value = _state.value.copy(
                    phase = Phase.Idle,
                    hasCompletedBefore = hasCompleted,
                )
            }
        }.onFailure { e ->
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
        }
    }

    /** Parses the ZIP from a SAF uri, registers it on the server and starts the upload loop. */
    suspend fun startImport(zipUri: Uri) = mutex.withLock {
        // The ZIP size is only used for display. A null descriptor or any error gives 0 instead of
        // failing the import.
        val zipSizeBytes = runCatching {
            context.contentResolver.openFileDescriptor(zipUri, "r")?.use { pfd ->
                pfd.statSize
            } ?: 0L
        }.getOrDefault(0L)
        // Extracting is published before parsing starts, so observers see progress during the slow
        // ZIP read.
        _state.value = _state.value.copy(phase = Phase.Extracting, zipSizeBytes = zipSizeBytes)
        val archive = try {
            withContext(Dispatchers.IO) {
                // Parsing runs on the IO dispatcher. Each parser stage is forwarded to
                // recordArchiveDiagnostic, together with an optional row count.
                KehuaArchive.parse(context, zipUri) { stage, detail, rowCount ->
                    recordArchiveDiagnostic(stage, detail, rowCount)
                }
            }
        } catch (e: Exception) {
            // Real cancellation propagates; a timeout or any other exception ends the import in
            // Failed, with a fixed fallback message when the exception has none.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            _state.value = _state.value.copy(phase = Phase.Failed(e.message ?: "解析失败"))
            return@withLock
        }
        // The parsed archive is kept before the server is contacted, so resume and retryFailedItem
        // can reuse it without re-reading the ZIP.
        localArchive = archive
        localItems = archive.items
        manifestHash = archive.manifestHash
        _state.value = _state.value.copy(
            totalDiaries = archive.totalDiaries,
            totalImages = archive.totalImages,
            totalVideosSkipped = archive.totalVideosSkipped,
        )

        // A false result means prepareServerJob has already set the phase itself, to
        // AwaitingResumeDecision, Completed, Paused or Failed, so nothing else is done here.
        if (!prepareServerJob(archive)) return@withLock
        startUploadLoop()
    }

    /**
     * Only acts while a conflicting job is pending. It cancels that job on the server and then
     * runs the whole startImport again, including a fresh parse of the ZIP. startImport takes the
     * mutex itself, so this method must not hold it.
     */
    suspend fun discardExistingAndRestart(zipUri: Uri) {
        val existing = _state.value.pendingConflictJob ?: return
        try {
            api.cancelJob(mapOf("job_oid" to existing.oid))
        } catch (e: Exception) {
            // If cancelling the old job fails, pendingConflictJob stays set, and the caller can
            // try the same decision again.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            _state.value = _state.value.copy(phase = Phase.Failed("取消旧任务失败：${e.message.orEmpty()}"))
            return
        }
        _state.value = _state.value.copy(pendingConflictJob = null)
        startImport(zipUri)
    }

    /**
     * Only clears the conflict and shows Paused. The old server job is left untouched, and no
     * server call is made.
     */
    fun keepExistingAndExit() {
        _state.value = _state.value.copy(
            phase = Phase.Paused,
            pendingConflictJob = null,
        )
    }

    /**
     * Returns true when a loop is already running or a new one has been started. It returns false
     * when there is no job oid, no parsed ZIP, or server preparation failed.
     */
    suspend fun resume(): Boolean = mutex.withLock {
        if (loopJob?.isActive == true) return@withLock true
        if (_state.value.jobOid == null || localItems.isEmpty() || localArchive == null) return@withLock false
        if (!prepareServerJob(localArchive!!)) return@withLock false
        // Local failure reasons are dropped before a resumed run, so failed-item details fall back
        // to the server's errorMessage until new local failures are recorded.
        localFailureReasonByClientId.clear()
        rebuildFailedItemDetails()
        startUploadLoop()
        true
    }

    /**
     * Re-uploads one failed item while holding the mutex for the whole upload. It refuses while
     * any loop or retry is running. The result is true only if the upload succeeded, or if the
     * item was already finished on the server.
     */
    suspend fun retryFailedItem(clientId: String): Boolean = mutex.withLock {
        if (loopJob?.isActive == true) return@withLock false
        val item = localItems.firstOrNull { it.clientId == clientId } ?: return@withLock false
        if (_state.value.jobOid == null || localArchive == null) return@withLock false
        // The job is re-synced first, because the cached server state may be out of date since the
        // item failed.
        if (!prepareServerJob(localArchive!!)) return@withLock false
        val itemOid = serverItemOidByClientId[clientId] ?: return@withLock false
        // If the server already has the item as DONE or SKIPPED, nothing is uploaded; the method
        // only tries to complete the job and reports true.
        if (serverItemStateByClientId[clientId] == KehuaItemState.DONE ||
            serverItemStateByClientId[clientId] == KehuaItemState.SKIPPED
        ) {
            val completed = completeServerJob()
            _state.value = _state.value.copy(
                phase = if (completed) Phase.Completed else Phase.Paused,
                jobOid = if (completed) null else _state.value.jobOid,
                hasCompletedBefore = completed,
            )
            return@withLock true
        }
        // An item still UPLOADING on the server is not uploaded again. It is marked FAILED locally
        // with a wait-and-retry reason, and the engine pauses.
        if (serverItemStateByClientId[clientId] == KehuaItemState.UPLOADING) {
            serverItemStateByClientId[clientId] = KehuaItemState.FAILED
            localFailureReasonByClientId[clientId] = "服务器仍在处理上一轮上传，请稍后再试"
            rebuildFailedItemDetails()
            _state.value = _state.value.copy(phase = Phase.Paused, retryingClientId = null)
            return@withLock false
        }

        // Progress fields are reset as for a loop item, so the UI shows this item as the current
        // upload.
        _state.value = _state.value.copy(
            phase = Phase.Uploading,
            retryingClientId = clientId,
            currentItemDate = Date(item.sourceTsEpochSec * 1000),
            currentItemSnippet = item.content.take(60),
            currentItemUploadedImageBytes = 0L,
            currentItemTotalImageBytes = 0L,
            currentItemImageCount = 0,
        )
        // forceRetry is set on the upload init request for this item.
        val retryJob = scope.async { uploadOneWithRetry(item, itemOid, forceRetry = true) }
        // Tracked as loopJob so that cancelImport also stops this upload.
        loopJob = retryJob
        // A CancellationException here means either cancelImport cancelled retryJob or the calling
        // coroutine itself was cancelled.
        val result = try {
            retryJob.await()
        } catch (e: CancellationException) {
            retryJob.cancel()
            clearCurrentImageUploadProgress()
            _state.value = _state.value.copy(retryingClientId = null, currentItemDate = null, currentItemSnippet = null)
            // The exception is rethrown only if the caller itself was cancelled. If only retryJob
            // was cancelled, the retry simply reports false.
            if (!currentCoroutineContext().isActive) throw e
            return@withLock false
        }
        applyUploadResult(item, result)
        clearCurrentImageUploadProgress()
        _state.value = _state.value.copy(retryingClientId = null, currentItemDate = null, currentItemSnippet = null)
        // failedItems counts every FAILED item, not just this one. If other items still fail, the
        // job stays Paused even when this retry succeeded.
        if (_state.value.failedItems != 0) {
            _state.value = _state.value.copy(phase = Phase.Paused)
            return@withLock result.success
        }

        // Once no failures remain, the job is completed. If the server does not confirm a full
        // import, the engine stays Paused with the job oid kept.
        val completed = completeServerJob()
        _state.value = if (completed) {
            _state.value.copy(phase = Phase.Completed, jobOid = null, hasCompletedBefore = true)
        } else {
            _state.value.copy(phase = Phase.Paused)
        }
        result.success
    }

    /**
     * Without a job oid there is nothing to cancel on the server, so the phase goes straight to
     * Canceled.
     */
    suspend fun cancelImport() {
        val oid = _state.value.jobOid ?: run {
            _state.value = _state.value.copy(phase = Phase.Canceled)
            return
        }
        _state.value = _state.value.copy(phase = Phase.Canceling)
        // The loop is cancelled before the server call. The loop also checks for Canceling before
        // each item, so it stops even if cancellation arrives mid-item.
        loopJob?.cancel()
        try {
            api.cancelJob(mapOf("job_oid" to oid))
            // jobOid is cleared only after the server confirms the cancel. On failure the oid is
            // kept, so cancelImport can be called again.
            _state.value = _state.value.copy(phase = Phase.Canceled, jobOid = null)
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            _state.value = _state.value.copy(phase = Phase.Failed("取消失败：${e.message.orEmpty()}"))
        }
    }

    // endregion

    // region Internals

    private fun syncFromExistingJob(job: JobOut) {
        // Totals and done counts are replaced with the server's values. completedItems counts DONE
        // and SKIPPED items, or 0 when the job carries no item list.
        serverJob = job
        _state.value = _state.value.copy(
            jobOid = job.oid,
            totalDiaries = job.totalDiaries,
            totalImages = job.totalImages,
            totalVideosSkipped = job.totalVideosSkipped,
            doneDiaries = job.doneDiaries,
            doneImages = job.doneImages,
            completedItems = job.items?.count { it.state == KehuaItemState.DONE || it.state == KehuaItemState.SKIPPED } ?: 0,
        )
        // All three maps are rebuilt from this job alone, so local state changes made since the
        // last sync are discarded. Failure reasons are kept.
        serverItemStateByClientId.clear()
        serverItemOidByClientId.clear()
        serverItemByClientId.clear()
        job.items?.forEach { item ->
            serverItemStateByClientId[item.clientId] = item.state
            serverItemOidByClientId[item.clientId] = item.oid
            serverItemByClientId[item.clientId] = item
        }
        // Called last, so the failed count and details reflect the new server states.
        rebuildFailedItemDetails()
    }

    /**
     * Lists every item whose cached state is FAILED. Local ZIP data is preferred, with the cached
     * server item as a fallback. The list is published sorted by date, with undated items first.
     */
    private fun rebuildFailedItemDetails() {
        val localByClientId = localItems.associateBy { it.clientId }
        val details = serverItemStateByClientId
            .filterValues { it == KehuaItemState.FAILED }
            .keys
            .map { clientId ->
                val local = localByClientId[clientId]
                // When localItems is empty, for example after bootstrap, details come only from
                // the server item, and the snippet becomes a fixed placeholder.
                val server = serverItemByClientId[clientId]
                val oid = serverItemOidByClientId[clientId]
                // Local timestamps are whole epoch seconds. The server's sourceTs is multiplied by
                // 1000 before truncation, so 1.5 gives 1500 ms.
                val sourceTs = local?.let { Date(it.sourceTsEpochSec * 1000) }
                    ?: server?.sourceTs?.let { Date((it * 1000).toLong()) }
                // Snippets keep the first 80 characters, and a blank text becomes a placeholder.
                // The reason is chosen in this order: the local reason, then a non-blank server
                // errorMessage, then a generic message.
                FailedImportItem(
                    clientId = clientId,
                    itemOid = oid,
                    date = sourceTs,
                    snippet = local?.content?.take(80)?.ifBlank { "（无文字内容）" }
                        ?: "重新选择原 ZIP 后可查看内容",
                    imageCount = local?.imageFilenames?.size ?: server?.imageFilenames?.size ?: 0,
                    hasVideo = local?.hasVideo ?: server?.hasVideo ?: false,
                    reason = localFailureReasonByClientId[clientId]
                        ?: server?.errorMessage?.takeIf { it.isNotBlank() }
                        ?: "上传未完成，请重试",
                )
            }
            .sortedBy { it.date }
        _state.value = _state.value.copy(
            failedItems = details.size,
            failedItemDetails = details,
        )
    }

    /**
     * Maps an archive item to the metadata the server registers. It is used both for the first
     * create batch and for the later appended batches.
     */
    private fun toItemMeta(item: KehuaArchive.Item) = ItemMeta(
        clientId = item.clientId,
        seq = item.seq,
        sourceTs = item.sourceTsIso,
        content = item.content,
        imageFilenames = item.imageFilenames,
        hasVideo = item.hasVideo,
    )

    /**
     * Aligns the server with the parsed archive and returns true only when the upload loop may
     * start. On a false return the phase is already set: a different active job, a finished job or
     * any error.
     */
    private suspend fun prepareServerJob(archive: KehuaArchive.Parsed): Boolean {
        _state.value = _state.value.copy(phase = Phase.Parsing)
        return try {
            val active = api.getActiveJob()
            // A non-zero code or error is turned into an exception carrying the server message,
            // using the inner message when present and the outer one otherwise, and lands in the
            // catch below.
            if (active.code != 0 || active.data.error != 0) {
                throw IllegalStateException(active.data.msg.ifBlank { active.msg })
            }
            val activeJob = active.data.job
            if (activeJob != null) {
                // An active job for a different manifest is never changed here. The engine waits
                // in AwaitingResumeDecision until discardExistingAndRestart or keepExistingAndExit
                // is called.
                if (activeJob.manifestHash != archive.manifestHash) {
                    _state.value = _state.value.copy(
                        phase = Phase.AwaitingResumeDecision,
                        pendingConflictJob = activeJob,
                    )
                    return false
                }
                // The job is synced before its state is checked, so a DONE job's counts reach
                // State even though a new job is then created.
                syncFromExistingJob(activeJob)
                if (activeJob.state == KehuaJobState.DONE) {
                    return createServerJob(archive)
                }
                // The same manifest with an unfinished job means resuming: items missing on the
                // server are registered, and the loop may start.
                ensureServerItems(archive)
                return true
            }
            createServerJob(archive)
        } catch (e: Exception) {
            // Real cancellation propagates. A timeout or a server error becomes Failed, and only
            // the exception class name is logged.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            Log.w(TAG, "Import registration failed: ${e.javaClass.simpleName}")
            _state.value = _state.value.copy(
                phase = Phase.Failed("导入进度同步未完成：${e.message ?: "请稍后重试"}"),
            )
            false
        }
    }

    /**
     * Forwards a parser stage to the feedback diagnostics, when that is configured, under a fixed
     * category. A row count is attached as a string only when one is given. Any error from the
     * recorder is swallowed, so diagnostics can never break parsing.
     */
    internal fun recordArchiveDiagnostic(stage: String, detail: String, rowCount: Int?) {
        runCatching {
            NetworkModule.feedbackDiagnostics?.record(
                "kehua_import",
                stage,
                detail,
                rowCount?.let { mapOf("row_count" to it.toString()) } ?: emptyMap(),
            )
        }
    }

    /**
     * Registers the archive items the server job lacks. registerMissingItems sends them in batches
     * of CREATE_JOB_BATCH_SIZE through the callback, which returns the updated job after each
     * append. The final job then replaces all cached item state.
     */
    private suspend fun ensureServerItems(archive: KehuaArchive.Parsed) {
        // Needs serverJob to be set, which syncFromExistingJob does. Otherwise the error ends in
        // Failed through prepareServerJob.
        val currentJob = serverJob ?: error("未找到导入任务，请重新选择原 ZIP")
        val localItemMetas = archive.items.map(::toItemMeta)
        val syncedJob = KehuaImportReconciliation.registerMissingItems(
            localItems = localItemMetas,
            initialJob = currentJob,
            batchSize = CREATE_JOB_BATCH_SIZE,
        ) { request ->
            val response = api.appendItems(request)
            // A failed append throws, so registration stops at the first rejected batch instead of
            // continuing with a partial job.
            if (response.code != 0 || response.data.error != 0) {
                throw IllegalStateException(response.data.msg.ifBlank { response.msg })
            }
            response.data.job ?: error("服务器未返回已登记的动态，请重试")
        }
        syncFromExistingJob(syncedJob)
    }

    /**
     * Creates the job with only the first batch of items and lets ensureServerItems register the
     * rest. With 250 items, the batches are 100, 100 and 50; the create request carries 100 items
     * and itemsComplete=false, and the other 150 are appended afterwards.
     */
    private suspend fun createServerJob(archive: KehuaArchive.Parsed): Boolean {
        val batches = archive.items.chunked(CREATE_JOB_BATCH_SIZE)
        // An archive with no items cannot create a job. The error becomes Failed through
        // prepareServerJob.
        if (batches.isEmpty()) error("createJob: empty items")
        val firstBatch = batches.first()
        val hasMore = batches.size > 1
        val request = CreateJobRequest(
            manifestHash = archive.manifestHash,
            items = firstBatch.map { toItemMeta(it) },
            totalVideosSkipped = archive.totalVideosSkipped,
            totalDiaries = archive.totalDiaries,
            totalImages = archive.totalImages,
            // A partial first batch must not mark the source as fully scanned.
            itemsComplete = !hasMore,
        )
        val response = api.createJob(request)
        val createPayload = response.data
        val created = createPayload.job
        // A null job with hasCompleted set means the server already holds a finished import. That
        // import is shown instead, and false is returned so no upload loop starts, even when
        // Paused keeps its oid.
        if (created == null) {
            if (!createPayload.hasCompleted) {
                error(
                    "createJob returned null: code=${response.code} " +
                        "msg=${response.msg} err=${createPayload.error} ${createPayload.msg}",
                )
            }
            val completedJob = createPayload.completedJob
                ?: error("服务器未返回导入记录，请稍后重试")
            syncFromExistingJob(completedJob)
            val fullyImported = KehuaImportReconciliation.isFullyImported(completedJob)
            _state.value = _state.value.copy(
                phase = if (fullyImported) Phase.Completed else Phase.Paused,
                jobOid = if (!fullyImported) completedJob.oid else null,
                hasCompletedBefore = fullyImported,
            )
            return false
        }
        // The code and error are checked only once a job came back. A null job without
        // hasCompleted has already failed above with the codes in its message.
        if (response.code != 0 || createPayload.error != 0) {
            error("createJob failed: code=${response.code} err=${createPayload.error} msg=${createPayload.msg.ifBlank { response.msg }}")
        }
        // Syncs the new job before ensureServerItems, which reads serverJob as its starting point.
        syncFromExistingJob(created)
        ensureServerItems(archive)
        return true
    }

    /**
     * Uploads the parsed items one at a time, in archive order, in the engine scope. Any earlier
     * loop is cancelled first, so only one loop writes State. A failing item does not stop the
     * loop; it is recorded, and the loop moves on to the next item.
     */
    private fun startUploadLoop() {
        loopJob?.cancel()
        loopJob = scope.launch {
            _state.value = _state.value.copy(phase = Phase.Uploading)
            for (item in localItems) {
                // The phase is checked before each item, so a cancel stops the loop between items
                // even if the coroutine is still running.
                val phase = _state.value.phase
                if (phase is Phase.Canceling || phase is Phase.Canceled) return@launch
                // An item with no cached state counts as PENDING. DONE and SKIPPED items are
                // skipped, which lets a resumed loop continue where it stopped.
                val itemState = serverItemStateByClientId[item.clientId] ?: KehuaItemState.PENDING
                if (itemState == KehuaItemState.DONE || itemState == KehuaItemState.SKIPPED) continue
                // Video-only items are never uploaded and never marked failed here.
                if (item.isVideoOnly) continue
                val itemOid = serverItemOidByClientId[item.clientId]
                // An unregistered item halts the whole loop. It is marked FAILED and the engine
                // pauses, so the items after it are not attempted until resume registers it.
                if (itemOid.isNullOrBlank()) {
                    serverItemStateByClientId[item.clientId] = KehuaItemState.FAILED
                    localFailureReasonByClientId[item.clientId] = "此条动态尚未登记，请继续导入重试"
                    rebuildFailedItemDetails()
                    _state.value = _state.value.copy(phase = Phase.Paused)
                    return@launch
                }

                _state.value = _state.value.copy(
                    currentItemDate = Date(item.sourceTsEpochSec * 1000),
                    currentItemSnippet = item.content.take(60),
                    currentItemUploadedImageBytes = 0L,
                    currentItemTotalImageBytes = 0L,
                    currentItemImageCount = 0,
                )

                // Suspends until this item's upload either succeeds or uses up its retries, so
                // only one item uploads at a time.
                val retryResult = uploadOneWithRetry(item, itemOid)
                applyUploadResult(item, retryResult)
                clearCurrentImageUploadProgress()
            }

            _state.value = _state.value.copy(
                currentItemDate = null,
                currentItemSnippet = null,
                currentItemUploadedImageBytes = 0L,
                currentItemTotalImageBytes = 0L,
                currentItemImageCount = 0,
            )

            // Rebuilt before the check, so failedItems counts FAILED states from both this run and
            // earlier syncs.
            rebuildFailedItemDetails()
            if (_state.value.failedItems > 0) {
                _state.value = _state.value.copy(phase = Phase.Paused)
            } else {
                // Completion is only tried when nothing failed. If the server does not confirm a
                // full import, the engine stays Paused with the job oid kept.
                val completed = completeServerJob()
                _state.value = if (completed) {
                    _state.value.copy(
                        phase = Phase.Completed,
                        jobOid = null,
                        failedItems = 0,
                        failedItemDetails = emptyList(),
                        hasCompletedBefore = true,
                    )
                } else {
                    _state.value.copy(phase = Phase.Paused)
                }
            }
        }
    }

    /**
     * Folds an upload result into the counters and the cached item state. Progress reported by the
     * server always wins. Without it, a success on an item not already DONE or SKIPPED adds one
     * diary and the item's image count locally; for example, 4 diaries and 10 images with a
     * 3-image item become 5 and 13.
     */
    private fun applyUploadResult(item: KehuaArchive.Item, result: UploadResult) {
        val jobProgress = result.jobProgress
        if (jobProgress != null) {
            applyJobProgress(jobProgress)
        } else if (result.success && serverItemStateByClientId[item.clientId] != KehuaItemState.DONE &&
            serverItemStateByClientId[item.clientId] != KehuaItemState.SKIPPED
        ) {
            val s = _state.value
            val addedImages = item.imageFilenames.size
            _state.value = s.copy(
                doneDiaries = (s.doneDiaries + 1).coerceAtMost(maxOf(s.totalDiaries, s.doneDiaries + 1)),
                doneImages = (s.doneImages + addedImages).coerceAtMost(maxOf(s.totalImages, s.doneImages + addedImages)),
                completedItems = (s.doneDiaries + 1).coerceAtMost(maxOf(s.totalDiaries, s.doneDiaries + 1)),
            )
        }
        // The cached state is changed locally, and the server's own view returns only at the next
        // sync. A success clears the item's local reason; a failure stores one, with a generic
        // fallback.
        if (result.success) {
            serverItemStateByClientId[item.clientId] = KehuaItemState.DONE
            localFailureReasonByClientId.remove(item.clientId)
        } else {
            serverItemStateByClientId[item.clientId] = KehuaItemState.FAILED
            localFailureReasonByClientId[item.clientId] = result.failureReason ?: "上传未完成，请重试"
        }
        rebuildFailedItemDetails()
    }

    /**
     * Completes the job only when every local item is cached as DONE or SKIPPED; with no local
     * items, all() is true. It returns true only for a zero code and error with a returned job
     * that isKehuaImportReconciliation considers fully imported.
     */
    private suspend fun completeServerJob(): Boolean {
        val oid = _state.value.jobOid ?: return false
        val canComplete = localItems.all { item ->
            val itemState = serverItemStateByClientId[item.clientId]
            itemState == KehuaItemState.DONE || itemState == KehuaItemState.SKIPPED
        }
        if (!canComplete) return false

        return try {
            val completed = api.completeJob(mapOf("job_oid" to oid))
            val job = completed.data.job
            // Any returned job is synced, even when completion is not confirmed, so State shows
            // the server's latest counts.
            if (job != null) syncFromExistingJob(job)
            completed.code == 0 &&
                completed.data.error == 0 &&
                job != null &&
                KehuaImportReconciliation.isFullyImported(job)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "completeJob failed: ${e.message}")
            false
        }
    }

    private fun clearCurrentImageUploadProgress() {
        _state.value = _state.value.copy(
            currentItemUploadedImageBytes = 0L,
            currentItemTotalImageBytes = 0L,
            currentItemImageCount = 0,
        )
    }

    /**
     * Replaces totals and done counts with the server's numbers. completedItems mirrors
     * doneDiaries, and a null progress changes nothing.
     */
    private fun applyJobProgress(progress: JobProgress?) {
        progress ?: return
        val s = _state.value
        _state.value = s.copy(
            totalDiaries = progress.totalDiaries,
            totalImages = progress.totalImages,
            doneDiaries = progress.doneDiaries,
            doneImages = progress.doneImages,
            completedItems = progress.doneDiaries,
        )
    }

    /**
     * Uploads one item's images and commits them. It makes up to 3 attempts, waiting 500 ms after
     * the first failed attempt and 1000 ms after the second. Busy replies are retried separately,
     * up to MAX_BUSY_RETRIES times with 1500 ms waits, without using an attempt. The last failure
     * reason and the last job progress seen are returned.
     */
    internal suspend fun uploadOneWithRetry(
        item: KehuaArchive.Item,
        itemOid: String,
        forceRetry: Boolean = false,
    ): UploadResult {
        // Items already DONE or SKIPPED in the cache succeed at once without any network call.
        if (serverItemStateByClientId[item.clientId] == KehuaItemState.DONE ||
            serverItemStateByClientId[item.clientId] == KehuaItemState.SKIPPED
        ) return UploadResult(success = true)

        val maxAttempts = 3
        var attempt = 0
        var busyRetries = 0
        var lastJobProgress: JobProgress? = null
        var failureReason: String? = null
        while (attempt < maxAttempts) {
            val response = try {
                // Parts are rebuilt on every attempt, so a failure while preparing images also
                // counts as a failed attempt.
                val uploadParts = prepareImageUploadParts(item)
                val totalImageBytes = uploadParts.sumOf { it.contentLength }
                val timeoutMs = calculateUploadAttemptTimeoutMs(uploadParts)
                publishCurrentImageUploadProgress(
                    uploadedBytes = 0L,
                    totalBytes = totalImageBytes,
                    imageCount = uploadParts.size,
                )
                // The limit covers the init call, every image PUT and the commit together. Running
                // past it throws TimeoutCancellationException, which the catch below turns into a
                // timeout reason.
                withTimeout(timeoutMs) {
                    val targetResponse = api.initItemUpload(
                        InitItemUploadRequest(
                            itemOid = itemOid,
                            forceRetry = forceRetry,
                            images = uploadParts.map { it.toUploadMeta() },
                        ),
                    )
                    // A rejected init still produces a response, with no item, so the code below
                    // can treat a busy error like any other non-OK reply.
                    if (targetResponse.code != 0 || targetResponse.data.error != 0) {
                        return@withTimeout UploadItemAttemptResponse(
                            code = targetResponse.code,
                            msg = targetResponse.msg,
                            error = targetResponse.data.error,
                            dataMsg = targetResponse.data.msg,
                            item = null,
                            jobProgress = lastJobProgress,
                        )
                    }
                    var uploadedBeforeCurrent = 0L
                    val uploadIds = mutableListOf<String>()
                    // Upload targets are paired with parts by index, so the server must return
                    // them in the same order. A target list longer than the parts throws
                    // IndexOutOfBounds, which counts as a failed attempt.
                    targetResponse.data.uploads.forEachIndexed { index, target ->
                        val part = uploadParts[index]
                        // offset holds the bytes of the earlier images, so progress counts across
                        // the whole item. With parts of 100 KB and 200 KB, 50 KB into the second
                        // image reports 150 KB of 300 KB.
                        val offset = uploadedBeforeCurrent
                        uploadSignedKehuaImage(target, part) { uploaded ->
                            publishCurrentImageUploadProgress(
                                uploadedBytes = offset + uploaded,
                                totalBytes = totalImageBytes,
                                imageCount = uploadParts.size,
                            )
                        }
                        uploadedBeforeCurrent += part.contentLength
                        uploadIds.add(target.uploadId)
                    }
                    // The commit sends the upload ids of every image PUT that succeeded. A failed
                    // PUT throws before this point, so a commit always covers all the targets
                    // returned.
                    val commitResponse = api.completeItemUpload(
                        CompleteItemUploadRequest(
                            itemOid = itemOid,
                            uploadIds = uploadIds,
                        ),
                    )
                    UploadItemAttemptResponse(
                        code = commitResponse.code,
                        msg = commitResponse.msg,
                        error = commitResponse.data.error,
                        dataMsg = commitResponse.data.msg,
                        item = commitResponse.data.item,
                        jobProgress = commitResponse.data.jobProgress,
                    )
                }
            } catch (e: Exception) {
                // Real cancellation propagates. A timeout or any other exception, including a
                // failed PUT or a parse error, becomes a failed attempt with a reason.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                failureReason = when (e) {
                    is TimeoutCancellationException -> "上传超时，请稍后重试"
                    else -> e.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
                }
                Log.w(TAG, "uploadItem failed (attempt=$attempt): ${e.message}")
                null
            }

            if (response != null) {
                // Keeps the newest progress, and holds on to the earlier one when this response
                // has none.
                lastJobProgress = response.jobProgress ?: lastJobProgress

                // Success needs a zero code and error and an item the server reports as DONE or
                // SKIPPED. Any other state counts as a failed attempt.
                if (response.code == 0 && response.error == 0 &&
                    (response.item?.state == KehuaItemState.DONE ||
                            response.item?.state == KehuaItemState.SKIPPED)
                ) {
                    return UploadResult(success = true, jobProgress = lastJobProgress)
                }
                // Server busy: wait and retry without consuming an attempt.
                if (response.code == 0 && response.error == EC_FREQUENT && busyRetries < MAX_BUSY_RETRIES) {
                    busyRetries++
                    delay(1500)
                    continue
                }
                // The inner message is used first, then the outer one, then a fixed fallback.
                failureReason = response.dataMsg.ifBlank { response.msg }.ifBlank { "服务端暂时无法导入此条" }
                Log.w(TAG, "uploadItem returned non-ok: ${response.code}/${response.error} ${response.dataMsg}")
            }

            attempt++
            if (attempt >= maxAttempts) break
            // Waits 500 ms × 2^(attempt−1) between attempts. The break above means only 500 ms and
            // 1000 ms are ever used.
            delay(500L * (1 shl (attempt - 1)))
        }
        return UploadResult(success = false, jobProgress = lastJobProgress, failureReason = failureReason)
    }

    /**
     * The size field is an Int, so contentLength is capped at Int.MAX_VALUE. Width and height stay
     * null when the bounds could not be decoded.
     */
    internal fun PreparedImagePart.toUploadMeta() = KehuaImageUploadMeta(
        fileName = fileName,
        mimeType = mimeType,
        size = contentLength.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        w = width,
        h = height,
    )

    /**
     * Returns the base time, plus one second per full 256 KiB, plus 30 s per image, kept between
     * 60 s and 480 s. For three images totalling 3 MiB: 60,000 + 12,000 + 90,000 = 162,000 ms. The
     * division truncates, so under 256 KiB adds no time for traffic.
     */
    private fun calculateUploadAttemptTimeoutMs(uploadParts: List<PreparedImagePart>): Long {
        val totalImageBytes = uploadParts.sumOf { it.contentLength.coerceAtLeast(0L) }
        val budgetForTraffic = totalImageBytes / UPLOAD_TIMEOUT_BYTES_PER_SECOND * 1_000L
        return (UPLOAD_TIMEOUT_BASE_MS + budgetForTraffic + uploadParts.size * UPLOAD_TIMEOUT_EXTRA_PER_IMAGE_MS)
            .coerceIn(UPLOAD_TIMEOUT_BASE_MS, UPLOAD_TIMEOUT_MAX_MS)
    }

    /**
     * Builds one upload part per listed image that has a path. Names missing from imagePaths are
     * dropped, so the part count can be lower than the filename count.
     */
    private suspend fun prepareImageUploadParts(item: KehuaArchive.Item): List<PreparedImagePart> {
        return item.imageFilenames.mapNotNull { name ->
            val file = item.imagePaths[name] ?: return@mapNotNull null
            val prepared = prepareKehuaImageUpload(context, file, name)
            // If prepareKehuaImageUpload returns null, the original file is sent as is, with a
            // MIME type guessed from its extension.
            val mimeType = prepared?.mimeType ?: mimeFor(name)
            val requestBody = prepared?.let {
                it.bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            } ?: file.asRequestBody(mimeType.toMediaTypeOrNull())
            // An unknown length, reported as -1, is counted as 0, so totals and the timeout never
            // go negative.
            val contentLength = requestBody.contentLength().coerceAtLeast(0L)
            val dimensions = prepared?.let { encodedImageDimensions(it.bytes) } ?: imageFileDimensions(file)
            PreparedImagePart(
                fileName = prepared?.fileName ?: name,
                body = requestBody,
                contentLength = contentLength,
                mimeType = mimeType,
                width = dimensions?.first,
                height = dimensions?.second,
            )
        }
    }

    /**
     * PUTs one image body to its signed URL on the IO dispatcher, reporting the running byte count
     * through onBytesWritten. Any non-2xx status throws, and uploadOneWithRetry counts that as a
     * failed attempt.
     */
    internal suspend fun uploadSignedKehuaImage(
        target: KehuaImageUploadTarget,
        uploadPart: PreparedImagePart,
        onBytesWritten: (Long) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(target.uploadUrl)
                .put(ProgressRequestBody(uploadPart.body, onBytesWritten))
                .header("Content-Type", uploadPart.mimeType)
                .build()
            cosUploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("COS 上传失败：HTTP ${response.code}")
                }
            }
        }
    }

    /**
     * Reads only the image header, because inJustDecodeBounds is set. Zero or negative bounds mean
     * the bytes were not a decodable image, and null is returned.
     */
    private fun encodedImageDimensions(bytes: ByteArray): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }

    private fun imageFileDimensions(file: File): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }

    /**
     * Ignored when the item has no images or no known size. The uploaded count is kept within
     * 0..totalBytes, so progress never shows above 100%.
     */
    internal fun publishCurrentImageUploadProgress(
        uploadedBytes: Long,
        totalBytes: Long,
        imageCount: Int,
    ) {
        if (imageCount <= 0 || totalBytes <= 0L) return
        val s = _state.value
        _state.value = s.copy(
            currentItemUploadedImageBytes = uploadedBytes.coerceIn(0L, totalBytes),
            currentItemTotalImageBytes = totalBytes,
            currentItemImageCount = imageCount,
        )
    }

    /**
     * Wraps a body so every write reports the cumulative byte count. Type and length are passed
     * through from the delegate.
     */
    internal class ProgressRequestBody(
        private val delegate: RequestBody,
        internal val onBytesWritten: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // The count starts at zero on each writeTo call, so a body that is written again
            // reports from the start.
            var bytesWritten = 0L
            val countingSink = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    onBytesWritten(bytesWritten)
                }
            }
            val counting = countingSink.buffer()
            delegate.writeTo(counting)
            // The flush pushes the last buffered bytes through the counting sink, so the final
            // count is reported before writeTo returns.
            counting.flush()
        }
    }

    /**
     * success=true means the item is DONE or SKIPPED on the server. jobProgress is the last
     * progress seen, even when the upload failed.
     */
    internal data class UploadResult(
        val success: Boolean,
        val jobProgress: JobProgress? = null,
        val failureReason: String? = null,
    )

    internal data class PreparedImagePart(
        val fileName: String,
        val body: RequestBody,
        val contentLength: Long,
        val mimeType: String,
        val width: Int?,
        val height: Int?,
    )

    /**
     * Gives the init rejection and the commit response one shape, so a single check handles
     * success, busy replies and errors.
     */
    internal data class UploadItemAttemptResponse(
        val code: Int,
        val msg: String,
        val error: Int,
        val dataMsg: String,
        val item: ItemOut?,
        val jobProgress: JobProgress?,
    )

    companion object {
        private const val TAG = "KehuaImportEngine"
        /**
         * Used for the create request's first batch and for every appended batch.
         */
        private const val CREATE_JOB_BATCH_SIZE = 100
        /**
         * Busy retries are capped separately from attempts. Six 1.5 s waits add at most 9 s to one
         * item.
         */
        private const val MAX_BUSY_RETRIES = 6
        private const val EC_OK = 0
        /**
         * When the response code is 0 and the data error equals this value, the attempt is treated
         * as server-busy and retried without using an attempt.
         */
        private const val EC_FREQUENT = 15
        private const val UPLOAD_TIMEOUT_BASE_MS = 60_000L
        private const val UPLOAD_TIMEOUT_BYTES_PER_SECOND = 256L * 1024L
        private const val UPLOAD_TIMEOUT_EXTRA_PER_IMAGE_MS = 30_000L
        private const val UPLOAD_TIMEOUT_MAX_MS = 480_000L

        /**
         * Lower-cases the extension, so "PHOTO.PNG" gives image/png. Names with no extension, or
         * an unknown one, are sent as image/jpeg.
         */
        private fun mimeFor(name: String): String {
            val ext = name.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "png"          -> "image/png"
                "gif"          -> "image/gif"
                "webp"         -> "image/webp"
                "heic", "heif" -> "image/heic"
                else           -> "image/jpeg"
            }
        }

        /**
         * Volatile, so the lock-free read in getOrCreate sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: KehuaImportEngine? = null

        /**
         * Double-checked creation of the singleton. The application context is stored, not the
         * caller's. Only the first call's userStore builds the API; later calls get the existing
         * engine and their userStore is ignored.
         */
        fun getOrCreate(context: Context, userStore: UserStore): KehuaImportEngine {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val api = NetworkModule.provideKehuaImportApi(userStore)
                return KehuaImportEngine(context.applicationContext, api).also { instance = it }
            }
        }
    }
}

// endregion
