/*
 * Tracks one submitted draft and its outcome.
 */
package sg.weltevio.next.domain.model

/**
 * commentOid and failureMessage start null and are filled per outcome.
 */
data class CommentSubmission(
    val id: String,
    val key: CommentSubmissionKey,
    val draft: CommentDraft,
    val status: CommentSubmissionStatus,
    val commentOid: String? = null,
    val failureMessage: String? = null,
)
