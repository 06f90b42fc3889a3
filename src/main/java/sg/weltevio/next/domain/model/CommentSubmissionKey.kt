/*
 * Identifies one diary by its owner and diary oids.
 */
package sg.weltevio.next.domain.model

/**
 * Data-class equality makes keys with equal oids match.
 */
data class CommentSubmissionKey(
    val ownerOid: String,
    val diaryOid: String,
)
