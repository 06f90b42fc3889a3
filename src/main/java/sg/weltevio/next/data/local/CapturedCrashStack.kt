/*
 * Crash stack text; hasFrames looks for any line shaped like a Java or native frame.
 */
package sg.weltevio.next.data.local

/** 崩溃堆栈文本及是否被截断。 */
data class CapturedCrashStack(
    val text: String,
    val truncated: Boolean,
) {
    val hasFrames: Boolean
        get() = text.lineSequence().any { line ->
            line.startsWith("at ") || line.startsWith("native pc=") || line.startsWith("native: #")
        }
}
