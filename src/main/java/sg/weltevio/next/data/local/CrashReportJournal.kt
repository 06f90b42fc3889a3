/*
 * Stores crash reports, crash sessions and the last owner marker as separate files in one
 * directory, and keeps that directory within fixed count, age and byte limits. Report files are
 * named by occurrence time and report id, so ordering and pruning can read the timestamp from the
 * name without parsing the file. Each write goes through atomicWrite, and prune runs after most
 * writes and on construction. Mutating calls share one lock, and the lock also guards the
 * in-memory session revision map.
 */
package sg.weltevio.next.data.local

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sg.weltevio.next.data.model.FeedbackCrashReportDto
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CrashReportJournal(
    private val directory: File,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    private val gson = Gson()
    private val lock = Any()
    // Highest revision accepted per session id, held only in memory, so it starts empty for each
    // instance.
    private val sessionRevisions = mutableMapOf<String, Long>()

    init {
        // Failures here are swallowed, so construction never throws even if the directory cannot
        // be created.
        runCatching {
            directory.mkdirs()
            prune()
        }
    }

    // The two require checks sit outside runCatching, so a bad id or an oversized stack throws
    // IllegalArgumentException instead of returning false. Write or rename failures return false.
    fun save(report: LocalCrashReport): Boolean = synchronized(lock) {
        val reportId = report.report.reportId ?: return false
        require(reportId.matches(Regex("[a-zA-Z0-9_-]{1,100}")))
        require(report.report.stack.toByteArray().size <= 262_144)
        return runCatching {
            atomicWrite(File(directory, "${report.occurredAtMillis}_${reportId}.json"), gson.toJson(report))
            prune()
        }.isSuccess
    }

    // A legacy id is "legacy_" followed by 64 hex characters, 71 in all, which passes save's
    // 100-character id pattern. The same time, type and stack always give the same id, so
    // migrating twice rewrites the same file.
    fun migrateLegacy(raw: String): Boolean = runCatching {
        if (raw.length > 524_288) return@runCatching false
        val type = object : TypeToken<List<LegacyCrashReport>>() {}.type
        // Null elements are kept here so that the validity check below counts them as failures.
        val legacy = gson.fromJson<List<LegacyCrashReport?>>(raw, type) ?: return@runCatching false
        // Every valid entry is saved; the result tells whether all entries were migrated.
        legacy.map { report ->
            report != null &&
                report.occurredAtMillis > 0L &&
                report.exceptionType.isNullOrBlank().not() &&
                report.stack.isNullOrBlank().not() &&
                report.stack.toByteArray().size <= 262_144 &&
                save(
                    LocalCrashReport(
                        occurredAtMillis = report.occurredAtMillis,
                        report = FeedbackCrashReportDto(
                            occurredAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                                .format(Date(report.occurredAtMillis)),
                            exceptionType = report.exceptionType,
                            stack = report.stack,
                            reportId = "legacy_${accountScope("${report.occurredAtMillis}:${report.exceptionType}:${report.stack}")}",
                            source = "legacy",
                            format = "java_stack",
                            deviceModel = "unknown",
                            appVersion = "unknown",
                            appBuild = "unknown",
                            osVersion = "unknown",
                            truncated = true,
                            accountScope = "unattributed",
                            breadcrumbsScope = "unavailable",
                            stackStatus = "legacy_truncated"
                        ),
                        ownerScope = null
                    )
                )
        }.all { it }
    }.getOrDefault(false)

    fun contains(id: String): Boolean = synchronized(lock) {
        reportFiles().any { it.name.endsWith("_${id}.json") }
    }

    // Reports are read newest first, and each one is serialized again to measure its size. A
    // report that would push the total over MAX_UPLOAD_BYTES is skipped, but later and smaller
    // reports can still be taken.
    fun pending(ownerId: String?, limit: Int = 4): List<FeedbackCrashReportDto> = synchronized(lock) {
        runCatching { prune() }
        // With a null ownerId, the second ownership check also matches only null, so only
        // unattributed reports are returned.
        val owner = ownerId?.let(::accountScope)
        // Running total of serialized bytes, kept under the upload limit.
        var uploadBytes = 0
        reportFiles()
            .sortedByDescending(::timestamp)
            .asSequence()
            .mapNotNull(::readReport)
            .filter { it.ownerScope == null || it.ownerScope == owner }
            .map { it.report }
            .filter {
                val size = gson.toJson(it).toByteArray().size
                when {
                    // The sequence is lazy, so sizes are added only for reports reached before
                    // take stops it. Example: an 800,000-byte report and then a 1,100,000-byte
                    // report would total 1,900,000, which exceeds 1,843,200, so the second is
                    // skipped.
                    size + uploadBytes > MAX_UPLOAD_BYTES -> false
                    else -> {
                        uploadBytes += size
                        true
                    }
                }
            }
            .take(limit.coerceIn(0, 4))
            .toList()
    }

    // This read takes no lock. An empty owner file written by saveLastOwner(null) fails the 64-hex
    // pattern, so it reads back as null.
    fun lastOwner(): String? = runCatching { File(directory, "owner").takeIf { it.length() <= 64L }?.readText() }.getOrNull()
        ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }

    fun saveLastOwner(scope: String?): Unit = synchronized(lock) {
        runCatching { atomicWrite(File(directory, "owner"), scope ?: "") }
    }

    fun saveSession(session: CrashSession): Any = synchronized(lock) {
        // Only a lower revision is rejected, so an equal revision is rewritten. The map entry is
        // updated even when the write below fails.
        if (session.revision < (sessionRevisions[session.id] ?: -1L)) return@synchronized Unit
        sessionRevisions[session.id] = session.revision
        runCatching {
            val json = gson.toJson(session)
            require(json.toByteArray().size <= MAX_SESSION_BYTES)
            atomicWrite(File(directory, "session_${session.id}"), json)
        }
        // Only the 40 most recently written sessions are kept.
        directory.listFiles().orEmpty()
            .filter { it.name.startsWith("session_") }
            .sortedByDescending(File::lastModified)
            .drop(40)
            .forEach(File::delete)
        runCatching { prune() }
        Unit
    }

    fun session(id: String): CrashSession? = synchronized(lock) {
        // Ids must be 36 characters of lowercase hex and hyphens, which is the shape of a UUID
        // string.
        if (!id.matches(Regex("[a-f0-9-]{36}"))) return@synchronized null
        val file = File(directory, "session_$id")
        if (!file.exists() || file.length() > MAX_SESSION_BYTES) return@synchronized null
        return runCatching {
            gson.fromJson(file.readText(), CrashSession::class.java)?.takeIf {
                it.id == id && it.startedAt > 0L && it.appVersion.isNullOrBlank().not() &&
                    it.appBuild.isNullOrBlank().not() && it.osVersion.isNullOrBlank().not() &&
                    it.deviceModel.isNullOrBlank().not() && it.breadcrumbs != null
            }
        }.getOrNull()
    }

    // A file is rejected if it is empty or larger than MAX_FILE_BYTES, or if it lacks the fields
    // that pending relies on.
    internal fun readReport(file: File): LocalCrashReport? = runCatching {
        if (file.length() !in 1..MAX_FILE_BYTES) return@runCatching null
        gson.fromJson(file.readText(), LocalCrashReport::class.java)?.takeIf {
            it.occurredAtMillis > 0L &&
                it.report?.reportId.isNullOrBlank().not() &&
                it.report?.occurredAt.isNullOrBlank().not() &&
                it.report?.exceptionType.isNullOrBlank().not() &&
                it.report?.stack.isNullOrBlank().not() &&
                it.report?.stack.orEmpty().toByteArray().size <= 262_144
        }
    }.getOrNull()

    private fun reportFiles(): List<File> = directory.listFiles().orEmpty()
        .filter { it.name.matches(Regex("[0-9]+_[a-zA-Z0-9_-]+\\.json")) }

    // A name that does not parse gives 0, which makes that file the oldest and places it past the
    // retention cutoff.
    private fun timestamp(file: File): Long = file.name.substringBefore('_').toLongOrNull() ?: 0L

    // Drops expired or excess reports, stale temp and session files, then trims the directory to its size budget.
    private fun prune() {
        val cutoff = now() - RETENTION_MILLIS
        var size = 0L
        var count = 0
        // The running count and size start at the newest report. Example: the 21st newest report
        // is deleted even when it is recent, and so is any report whose cumulative size passes 8
        // MiB.
        reportFiles().sortedByDescending(::timestamp).forEach { file ->
            size += file.length()
            count++
            val retained = timestamp(file) >= cutoff && count <= MAX_REPORTS && size <= MAX_TOTAL_BYTES
            if (!retained) file.delete()
        }
        // Leftover temp files from interrupted atomic writes are removed here, along with expired
        // or oversized sessions.
        directory.listFiles().orEmpty().filter {
            it.name.endsWith(".tmp") || (it.name.startsWith("session_") && (it.lastModified() < cutoff || it.length() > MAX_SESSION_BYTES))
        }.forEach(File::delete)
        // Sessions are deleted first, oldest first, except the newest one, and then reports oldest
        // first. Deletion stops as soon as the total, which includes other files such as the owner
        // file, fits the budget.
        var total = directory.listFiles().orEmpty().sumOf(File::length)
        (directory.listFiles().orEmpty().filter { it.name.startsWith("session_") }.sortedBy(File::lastModified).dropLast(1) +
            reportFiles().sortedBy(::timestamp)).forEach { file ->
            if (total <= MAX_TOTAL_BYTES) return
            val length = file.length()
            if (file.delete()) total -= length
        }
    }

    // Writes to a temp file, syncs it and renames it over the target.
    private fun atomicWrite(file: File, data: String) {
        val bytes = data.toByteArray()
        require(bytes.size <= MAX_FILE_BYTES)
        // The temp file is named after the target plus ".tmp", which is the suffix that prune
        // clears.
        val temp = File(directory, "${file.name}.tmp")
        try {
            FileOutputStream(temp).use { stream ->
                stream.write(bytes)
                stream.fd.sync()
            }
            // A failed rename throws IllegalStateException, which callers catch through
            // runCatching.
            check(temp.renameTo(file)) { "Crash diagnostics atomic write failed" }
        } finally {
            // After a successful rename the temp file no longer exists, so this cleanup only
            // matters on failure.
            temp.delete()
        }
    }

    companion object {
        const val MAX_REPORTS = 20
        const val MAX_FILE_BYTES = 1_572_864L
        const val MAX_TOTAL_BYTES = 8L * 1024L * 1024L
        const val MAX_UPLOAD_BYTES = 1_800 * 1024
        const val MAX_SESSION_BYTES = 128L * 1024L
        const val RETENTION_MILLIS = 30L * 24 * 60 * 60 * 1000

        /**
         * Gives 64 lowercase hex characters, which is the format that lastOwner accepts and that
         * pending compares against ownerScope.
         */
        fun accountScope(ownerId: String): String = MessageDigest.getInstance("SHA-256")
            .digest(ownerId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private data class LegacyCrashReport(
        val occurredAtMillis: Long,
        val exceptionType: String,
        val stack: String
    )
}
