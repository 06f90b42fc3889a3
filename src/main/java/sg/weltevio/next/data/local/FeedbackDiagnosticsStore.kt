/*
 * Keeps a rolling log of sanitized breadcrumbs in SharedPreferences and mirrors the current run's
 * recent ones into a crash session that a file-backed journal stores, so crash reports can carry
 * recent context. The record method prunes and caps the log, rewrites the stored JSON, updates the
 * volatile session under the lock, and then starts a debounced background save of that session.
 * Crash paths build a report from a session and save it to the journal: an uncaught exception uses
 * the live session, while an Android exit record uses the session looked up by id. Changing
 * account and clear both wipe breadcrumbs and bump the session revision.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.FeedbackBreadcrumbDto
import sg.weltevio.next.data.model.FeedbackCrashReportDto

/** Temporary local diagnostic context for app-feedback submissions. */
class FeedbackDiagnosticsStore(context: Context) {
    /**
     * Null when getSharedPreferences throws; every later use goes through a safe call, so
     * breadcrumb storage then silently does nothing.
     */
    private val prefs: SharedPreferences? = runCatching {
        (context.applicationContext ?: context)
            .getSharedPreferences("product_feedback_diagnostics_v1", Context.MODE_PRIVATE)
    }.getOrNull()
    private val gson = Gson()
    private val lock = Any()
    /**
     * Properties initialize in declaration order, so load() can rely on prefs and gson being set
     * here.
     */
    private var entries: MutableList<StoredFeedbackBreadcrumb> = load().toMutableList()
    private val persistScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards against more than one debounced session-save coroutine being queued at a time.
     */
    private val persistenceScheduled = AtomicBoolean(false)
    /**
     * If noBackupFilesDir throws, the journal is still built, on a fixed fallback path.
     */
    private val journal = CrashReportJournal(
        runCatching { File(context.noBackupFilesDir, "crash_reports_v2") }.getOrDefault(File("/dev/null/53hz-crash-reports-unavailable")),
    )
    /**
     * Volatile because the save coroutine, recordUnhandledException and updateCrashAccount read it
     * without the lock; ownerScope is seeded from the journal so account attribution carries over
     * from the previous run.
     */
    @Volatile
    private var session = CrashSession(
        startedAt = System.currentTimeMillis(),
        appVersion = "0.9.16",
        appBuild = "46",
        osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}); ${Build.VERSION.INCREMENTAL}",
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        ownerScope = journal.lastOwner(),
    )

    init {
        synchronized(lock) {
            runCatching {
                // Drops entries older than 72 hours left from earlier runs, and rewrites prefs
                // only if something was removed.
                if (prune(System.currentTimeMillis())) persist()
            }
            // The session is saved before its id is installed as the exit marker, so a later exit
            // recovery can resolve that id through journal.session.
            runCatching { journal.saveSession(session) }
            AndroidExitDiagnostics.installSessionMarker(context, session.id)
            migrateLegacyReports()
        }
    }

    /** Uses fixed codes and scalar metadata only; call sites must not pass raw user input here. */
    fun record(
        category: String,
        name: String,
        result: String? = null,
        metadata: Map<String, String> = emptyMap(),
    ) {
        val now = System.currentTimeMillis()
        val entry = StoredFeedbackBreadcrumb(
            occurredAtMillis = now,
            category = FeedbackDiagnosticsSanitizer.safeCode(category, 32),
            name = FeedbackDiagnosticsSanitizer.safeCode(name, 96),
            result = result?.let { FeedbackDiagnosticsSanitizer.safeCode(it, 48) },
            metadata = FeedbackDiagnosticsSanitizer.sanitizedMetadata(metadata),
        )
        // The sanitizer can reduce a value to blank; such entries are discarded before taking the
        // lock.
        if (entry.category.isBlank() || entry.name.isBlank()) return
        synchronized(lock) {
            prune(now)
            entries.add(entry)
            // prune has already capped the list at 400, so after the add there are at most 401
            // entries and only the oldest one is trimmed.
            if (entries.size > MAXIMUM_ENTRIES) {
                entries = entries.takeLast(MAXIMUM_ENTRIES).toMutableList()
            }
            // Only entries since this session began are copied, capped at the last 40, so
            // breadcrumbs kept from earlier runs inside the 72-hour window never attach to this
            // session's crash reports.
            session = session.copy(
                screen = if (entry.category == "screen") entry.name else session.screen,
                breadcrumbs = entries
                    .filter { it.occurredAtMillis >= session.startedAt }
                    .takeLast(40)
                    .map { breadcrumbDto(it) },
                revision = session.revision + 1,
            )
            // A failed prefs write is swallowed; the in-memory list and session remain updated.
            runCatching { persist() }
        }
        // Called outside the lock; the coroutine later reads whatever session is current, not the
        // one built here.
        scheduleSessionPersistence()
    }

    private fun breadcrumbDto(entry: StoredFeedbackBreadcrumb): FeedbackBreadcrumbDto =
        FeedbackBreadcrumbDto(
            occurredAt = FeedbackClientContextFactory.isoTimestamp(entry.occurredAtMillis),
            category = entry.category,
            name = entry.name,
            result = entry.result,
            metadata = entry.metadata,
        )

    private fun scheduleSessionPersistence() {
        // Calls arriving while a save is pending return at once, and the pending save picks up
        // their changes.
        if (!persistenceScheduled.compareAndSet(false, true)) return
        persistScope.launch {
            var saved: CrashSession? = null
            try {
                // Gives a 250 ms debounce window, so a burst of record calls ends in a single
                // journal write.
                delay(250)
                val current = session
                saved = current
                runCatching { journal.saveSession(current) }
            } finally {
                persistenceScheduled.set(false)
                // A session that changed while this write ran gets its own save.
                if (saved != null && session !== saved) scheduleSessionPersistence()
            }
        }
    }

    /**
     * Returns every retained entry from all runs, not just the session's 40, after pruning against
     * the given time.
     */
    fun snapshot(referenceTimeMillis: Long = System.currentTimeMillis()): List<FeedbackBreadcrumbDto> = synchronized(lock) {
        if (prune(referenceTimeMillis)) persist()
        entries.map {
            FeedbackBreadcrumbDto(
                occurredAt = FeedbackClientContextFactory.isoTimestamp(it.occurredAtMillis),
                category = it.category,
                name = it.name,
                result = it.result,
                metadata = it.metadata,
            )
        }
    }

    /** Persists locally only. */
    fun recordUnhandledException(throwable: Throwable) {
        // Captured before formatting the stack, so the report reflects the session at the moment
        // of the crash.
        val scope = session
        val captured = CrashStackFormatter.throwable(throwable)
        saveCrash(
            id = "java_${UUID.randomUUID()}",
            occurredAt = System.currentTimeMillis(),
            origin = scope,
            exception = throwable.javaClass.name,
            source = "java_uncaught",
            format = "java_stack",
            captured = captured,
        )
    }

    internal fun hasCrashReport(id: String): Boolean = journal.contains(id)

    /**
     * The origin is the journaled session of the process that exited, not the current one; a null
     * or unknown sessionId leaves the version and device fields as "unknown".
     */
    internal fun recordSystemExit(
        id: String,
        occurredAt: Long,
        reason: Int,
        status: Int,
        sessionId: String?,
        format: String,
        captured: CapturedCrashStack,
    ) = saveCrash(
        id = id,
        occurredAt = occurredAt,
        origin = sessionId?.let(journal::session),
        exception = "AndroidExitReason:$reason",
        source = "android_exit",
        format = format,
        captured = captured,
        systemExitReason = reason,
        status = status,
    )

    private fun saveCrash(
        id: String,
        occurredAt: Long,
        origin: CrashSession?,
        exception: String,
        source: String,
        format: String,
        captured: CapturedCrashStack,
        systemExitReason: Int? = null,
        status: Int? = null,
    ) {
        // Account attribution reads "matched" only when the originating session had an owner
        // scope; stackStatus reports "unavailable" when there are no frames, whatever the
        // truncation flag says.
        journal.save(
            LocalCrashReport(
                occurredAtMillis = occurredAt,
                ownerScope = origin?.ownerScope,
                report = FeedbackCrashReportDto(
                    occurredAt = FeedbackClientContextFactory.isoTimestamp(occurredAt),
                    exceptionType = CrashStackFormatter.code(exception),
                    stack = captured.text,
                    reportId = id,
                    source = source,
                    format = format,
                    appVersion = origin?.appVersion ?: "unknown",
                    appBuild = origin?.appBuild ?: "unknown",
                    osVersion = origin?.osVersion ?: "unknown",
                    deviceModel = origin?.deviceModel ?: "unknown",
                    truncated = captured.truncated,
                    exitReason = systemExitReason,
                    exitStatus = status,
                    accountScope = if (origin?.ownerScope == null) "unattributed" else "matched",
                    screen = origin?.screen,
                    breadcrumbs = origin?.breadcrumbs.orEmpty(),
                    breadcrumbsScope = if (origin?.breadcrumbs.isNullOrEmpty()) "unavailable" else "matched_session",
                    stackStatus = if (captured.hasFrames) if (captured.truncated) "truncated" else "available" else "unavailable",
                    omittedFields = listOf(
                        "exception_messages",
                        "thread_names",
                        "memory",
                        "log_buffers",
                        "user_content",
                    ),
                ),
            ),
        )
    }

    @Throws(NoSuchAlgorithmException::class)
    fun updateCrashAccount(ownerId: String?) {
        // A null or blank id maps to a null scope, and hashing via accountScope can throw
        // NoSuchAlgorithmException out of this method.
        val scope = ownerId?.takeIf(String::isNotBlank)
            ?.let { CrashReportJournal.accountScope(it) }
        // This check runs outside the lock, so two concurrent calls with the same new id can both
        // clear and save.
        if (session.ownerScope == scope) return
        synchronized(lock) {
            // Switching owner wipes breadcrumbs from memory and prefs, so the previous owner's
            // trail never reaches a report for the new owner.
            entries.clear()
            runCatching { prefs?.edit()?.remove(STORAGE_KEY)?.apply() }
            session = session.copy(
                ownerScope = scope,
                breadcrumbs = emptyList(),
                revision = session.revision + 1,
            )
            runCatching { journal.saveSession(session) }
            // Not wrapped in runCatching, so a failure here propagates after the session has
            // already been replaced.
            journal.saveLastOwner(scope)
        }
    }

    fun recoverSystemExits(context: Context) {
        AndroidExitDiagnostics.recover(context, this)
    }

    /**
     * Any journal failure yields an empty list instead of throwing.
     */
    fun crashReportsSnapshot(ownerId: String? = null): List<FeedbackCrashReportDto> =
        runCatching { journal.pending(ownerId) }.getOrDefault(emptyList())

    private fun migrateLegacyReports() {
        runCatching {
            val legacy = prefs?.getString("crash_reports", null) ?: return@runCatching
            if (journal.migrateLegacy(legacy)) {
                // The legacy key is removed only after migrateLegacy reports success, and commit
                // writes synchronously so the removal is not lost if the process dies.
                prefs?.edit()?.remove("crash_reports")?.commit()
            }
        }
    }

    /** Clears only this device-local temporary context. */
    fun clear() {
        synchronized(lock) {
            // Unlike updateCrashAccount, this keeps ownerScope and the saved last owner.
            entries.clear()
            session = session.copy(breadcrumbs = emptyList(), revision = session.revision + 1)
            runCatching { journal.saveSession(session) }
            prefs?.edit()?.remove(STORAGE_KEY)?.apply()
        }
    }

    private fun prune(referenceTimeMillis: Long): Boolean {
        val before = entries.size
        // Example: with a reference time of 300,000,000 ms, the cutoff is 40,800,000, so an entry
        // at 40,000,000 is dropped.
        val retainedAfter = referenceTimeMillis - RETENTION_MILLIS
        entries = entries
            .filter { it.occurredAtMillis >= retainedAfter }
            .takeLast(MAXIMUM_ENTRIES)
            .toMutableList()
        // Comparing sizes is enough, since filtering and takeLast can only remove entries.
        return entries.size != before
    }

    private fun load(): List<StoredFeedbackBreadcrumb> {
        val raw = runCatching { prefs?.getString(STORAGE_KEY, null) }.getOrNull() ?: return emptyList()
        // Payloads over 524,288 characters are discarded without parsing.
        if (raw.length > 512 * 1024) return emptyList()
        return runCatching {
            // Gson can place nulls in fields Kotlin declares non-null, so each entry is checked
            // again here and invalid ones are dropped individually.
            val type = object : TypeToken<List<StoredFeedbackBreadcrumb>>() {}.type
            (gson.fromJson<List<StoredFeedbackBreadcrumb>?>(raw, type) ?: emptyList()).filter { entry ->
                entry != null &&
                    entry.occurredAtMillis > 0 &&
                    !entry.category.isNullOrBlank() &&
                    !entry.name.isNullOrBlank() &&
                    entry.metadata != null
            }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // An empty list removes the key instead of storing an empty JSON array, so load returns
        // early next time.
        if (entries.isEmpty()) {
            prefs?.edit()?.remove(STORAGE_KEY)?.apply()
        } else {
            prefs?.edit()?.putString(STORAGE_KEY, gson.toJson(entries))?.apply()
        }
    }

    private companion object {
        const val STORAGE_KEY = "breadcrumbs"
        /**
         * 72 hours, which is 259,200,000 ms.
         */
        const val RETENTION_MILLIS = 72 * 60 * 60 * 1000L
        /**
         * Caps both the in-memory list and the stored JSON.
         */
        const val MAXIMUM_ENTRIES = 400
    }
}
