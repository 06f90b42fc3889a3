/*
 * Detects and replaces one name written in ASCII or full-width characters, with any whitespace
 * between them, using the same two patterns.
 */
package sg.weltevio.next.xhs

object XhsBrandGuard {
    private val patterns = listOf(
        Regex("[5５]\\s*[3３]\\s*[hHｈＨ]\\s*[zZｚＺ]"),
        Regex("[5５]\\s*[3３]\\s*赫\\s*兹"),
    )

    fun mentionsAppName(text: CharSequence): Boolean = patterns.any { it.containsMatchIn(text) }

    /**
     * Applies each pattern in turn, replacing every match with REPLACEMENT.
     */
    fun scrub(text: String): String = patterns.fold(text) { cleaned, pattern ->
        cleaned.replace(pattern, REPLACEMENT)
    }

    const val REPLACEMENT = "这个App"
}
