package sg.weltevio.next.data.local

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Writes crash stacks as plain text for a crash report: exception classes and frames only, never
 * exception messages or thread names, and never more than [MAX_STACK_BYTES].
 */
internal object CrashStackFormatter {
    /** The journal refuses a stack larger than this. */
    private const val MAX_STACK_BYTES = 262_144

    /** The exception class and frames of [throwable], then of each cause, once each. */
    fun throwable(throwable: Throwable): CapturedCrashStack {
        val out = Output()
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        while (current != null && seen.add(current) && !out.truncated) {
            out.line(if (current === throwable) code(current.javaClass.name) else "Caused by: ${code(current.javaClass.name)}")
            current.stackTrace.forEach { out.line("at $it") }
            current = current.cause
        }
        return out.result()
    }

    /** An exception or exit name cut down to a safe code. */
    fun code(value: String): String = FeedbackDiagnosticsSanitizer.safeCode(value, 200)

    /** Collects lines until the size limit; the first line that does not fit marks it truncated. */
    class Output {
        private val text = StringBuilder()
        private var bytes = 0

        var truncated = false
            private set

        fun line(value: String) {
            if (truncated) return
            val size = (value + "\n").toByteArray(Charsets.UTF_8).size
            if (bytes + size > MAX_STACK_BYTES) {
                truncated = true
                return
            }
            text.append(value).append('\n')
            bytes += size
        }

        fun result(): CapturedCrashStack = CapturedCrashStack(text.toString(), truncated)
    }
}
