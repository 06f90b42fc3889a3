/*
 * Names the comment being answered by a draft.
 */
package sg.weltevio.next.domain.model

/**
 * Comment.asReplyTarget fills this with a truncated name and content.
 */
data class CommentReplyTarget(
    val oid: String,
    val name: String,
    val content: String,
)
