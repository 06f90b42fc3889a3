/*
 * Length limiting for resolution comments, default option labels, and lenient readers for payload
 * values.
 */
package sg.weltevio.next.domain.model

const val FEEDBACK_RESOLUTION_COMMENT_MAX_LENGTH = 500

/**
 * Counts code points, so an emoji made of a surrogate pair counts once.
 */
fun feedbackResolutionCommentLength(comment: String): Int =
    comment.codePointCount(0, comment.length)

fun limitFeedbackResolutionComment(comment: String): String {
    if (feedbackResolutionCommentLength(comment) <= FEEDBACK_RESOLUTION_COMMENT_MAX_LENGTH) return comment
    // Cutting at a code-point offset never splits a surrogate pair.
    val end = comment.offsetByCodePoints(0, FEEDBACK_RESOLUTION_COMMENT_MAX_LENGTH)
    return comment.substring(0, end)
}

internal val ProductAssistantHelpfulnessValue.defaultLabel: String
    get() = when (this) {
        ProductAssistantHelpfulnessValue.HELPFUL -> ""
        ProductAssistantHelpfulnessValue.NOT_HELPFUL -> ""
    }

/**
 * Non-string or whitespace-only values read as null; other strings come back trimmed.
 */
internal fun Map<String, Any?>.feedbackString(key: String): String? =
    (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Fractional numbers are truncated, so 12.9 becomes 12. Non-numeric strings give null.
 */
internal fun Map<String, Any?>.feedbackLong(key: String): Long? =
    when (val value = this[key]) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }
