/*
 * Turns past abnormal exits of the app into FeedbackDiagnosticsStore entries, using Android's exit
 * history from API 30. installSessionMarker tags the running process with a crash1: prefixed id
 * through its process state summary. A later recover call reads up to 20 recent exit records and
 * keeps this app's recent crash-like ones. It attaches an ANR or native trace when Android
 * supplies one and passes the marker id back with each exit. Each recovery run also logs record
 * events for the unsupported, queried or failed outcomes.
 */
package sg.weltevio.next.data.local

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

object AndroidExitDiagnostics {
    fun installSessionMarker(context: Context, id: String) {
        // setProcessStateSummary exists only from API 30, so older devices get no marker; any
        // exception from the call is swallowed by runCatching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            context.getSystemService(ActivityManager::class.java)
                ?.setProcessStateSummary("crash1:$id".toByteArray(Charsets.UTF_8))
        }
    }

    fun recover(context: Context, store: FeedbackDiagnosticsStore) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            store.record("diagnostics", "crash_recovery", "unsupported", mapOf("source" to "android_exit"))
            return
        }

        runCatching {
            // Because runCatching is inline, this return leaves recover entirely, and nothing is
            // recorded when no ActivityManager is available.
            val manager = context.getSystemService(ActivityManager::class.java) ?: return
            // pid 0 asks for every process of the package, and at most 20 rows come back.
            val rows = manager.getHistoricalProcessExitReasons(context.packageName, 0, 20)
            store.record("diagnostics", "crash_recovery", "queried", mapOf("row_count" to rows.size.toString(), "source" to "android_exit"))

            rows.forEach { row ->
                // Only exits of this app's processes within the last 30 days.
                if (row.processName != context.packageName && !row.processName.startsWith("${context.packageName}:")) return@forEach
                // The cutoff is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, computed in Long
                // because it exceeds Int range.
                if (row.timestamp < System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L) return@forEach
                if (row.reason !in recoveredReasons) return@forEach

                // The id combines timestamp, pid and reason, so an exit already stored on an
                // earlier launch is skipped by hasCrashReport.
                val id = "exit_${row.timestamp}_${row.pid}_${row.reason}"
                if (store.hasCrashReport(id)) return@forEach

                // A native trace is read only on API 31 and above; on API 30 a native crash keeps
                // the exit-summary placeholder because no stream is opened.
                val hasNativeTrace = row.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                var source = "exit_summary"
                var stack = CapturedCrashStack("[System exit; stack not supplied by Android]\n", false)
                try {
                    val stream = if (row.reason == ApplicationExitInfo.REASON_ANR || hasNativeTrace) {
                        row.traceInputStream
                    } else {
                        null
                    }
                    stream?.use {
                        if (hasNativeTrace) {
                            source = "native_backtrace"
                            stack = SystemCrashStackParser.nativeTrace(it)
                        } else {
                            source = "anr_stack"
                            stack = SystemCrashStackParser.anrTrace(it)
                        }
                    }
                } catch (e: Exception) {
                    stack = CapturedCrashStack("[System trace unavailable]\n", false)
                }
                // The parsers can return blank text, so a placeholder keeps the stored stack from
                // being empty.
                if (stack.text.isBlank()) {
                    stack = CapturedCrashStack("[System trace has no supported stack fields]\n", false)
                }

                // The session id comes from the exit's process state summary only when it starts
                // with the crash1: prefix written by installSessionMarker; otherwise null is
                // passed.
                store.recordSystemExit(
                    id,
                    row.timestamp,
                    row.reason,
                    row.status,
                    row.processStateSummary
                        ?.let { it.toString(Charsets.UTF_8) }
                        ?.takeIf { it.startsWith("crash1:") }
                        ?.removePrefix("crash1:"),
                    source,
                    stack,
                )
            }
        }.onFailure { error ->
            store.record("diagnostics", "crash_recovery", "failed", mapOf("phase" to error.javaClass.simpleName))
        }
    }

    /**
     * Only these exit reasons are recovered; others, such as a user request or a normal self exit,
     * are ignored.
     */
    private val recoveredReasons = setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_OTHER,
    )
}
