/*
 * Cleans feedback diagnostics before they are sent. safeCode reduces text to a fixed character set
 * and length. sanitizedMetadata keeps only allowlisted keys, checks count, boolean and flow_id
 * values, and redacts values that look like emails, phone numbers or credential words.
 */
package sg.weltevio.next.data.local

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object FeedbackDiagnosticsSanitizer {
    private val allowedMetadataKeys = setOf(
        "screen",
        "route",
        "method",
        "endpoint",
        "status_code",
        "request_id",
        "flow_id",
        "source",
        "phase",
        "duration_ms",
        "page_count",
        "row_count",
        "has_more",
        "gap_detected",
        "control"
    )
    /**
     * Matches an optional plus, a digit, then seven or more digits, spaces or hyphens, such as
     * "555-123-4567".
     */
    private val phonePattern = Regex("\\+?\\d[\\d\\s-]{7,}")
    private val secretPattern = Regex(
        pattern = "(bearer|authorization|cookie|token|api[_-]?key|access[_-]?key)",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * Each character other than a letter, digit or one of ._/-: becomes an underscore before
     * truncation, so "a b@c" gives "a_b_c".
     */
    fun safeCode(value: String, maximumLength: Int): String =
        value.map { character ->
            if (character.isLetterOrDigit() || character in "._/-:") character else '_'
        }.joinToString(separator = "").take(maximumLength)

    /**
     * Keys are matched case-insensitively, and only the first 12 allowlisted entries are
     * considered, counted before validation drops any. Keys such as "Screen" and "screen" both
     * lowercase to "screen", and toMap keeps the later one.
     */
    fun sanitizedMetadata(metadata: Map<String, String>): Map<String, String> =
        metadata.entries
            .asSequence()
            .filter { it.key.lowercase(Locale.ROOT) in allowedMetadataKeys }
            .take(12)
            .mapNotNull { (rawKey, rawValue) ->
                val key = safeCode(rawKey.lowercase(Locale.ROOT), 48)
                val trimmed = rawValue.trim()
                // Counts must parse as integers from 0 to 1,000,000. "12" passes, while "-1" or
                // "1e3" drops the entry.
                if (key in setOf("page_count", "row_count")) {
                    val number = trimmed.toIntOrNull() ?: return@mapNotNull null
                    if (number !in 0..1_000_000) return@mapNotNull null
                }
                // Only lowercase "true" or "false" pass, so "True" drops the entry.
                if (key in setOf("has_more", "gap_detected") && trimmed !in setOf("true", "false")) {
                    return@mapNotNull null
                }
                // flow_id must be an 8-4-4-4-12 hex UUID, which is then lowercased. Anything else
                // drops the entry instead of being redacted.
                when (key) {
                    "flow_id" -> key to (trimmed
                        .takeIf { Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(it) }
                        ?.lowercase(Locale.ROOT)
                        ?: return@mapNotNull null)
                    else -> {
                        // Any match replaces the whole value with "redacted", so "Bearer x" hits
                        // the secret pattern. Other values are reduced by safeCode to at most 96
                        // characters.
                        val sanitized = when {
                            trimmed.contains('@') -> "redacted"
                            phonePattern.containsMatchIn(trimmed) -> "redacted"
                            secretPattern.containsMatchIn(trimmed) -> "redacted"
                            else -> safeCode(trimmed, 96)
                        }
                        // An all-whitespace value trims to empty and is dropped.
                        if (key.isBlank() || sanitized.isBlank()) null else key to sanitized
                    }
                }
            }
            .toMap()
}
