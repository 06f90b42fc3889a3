/*
 * Holds comment text being written for one diary.
 */
package sg.weltevio.next.domain.model

/**
 * Visibility defaults to null here, unlike Comment's "public".
 */
data class CommentDraft(
    val diaryOwnerOid: String,
    val diaryOid: String,
    val content: String,
    val replyTarget: CommentReplyTarget? = null,
    val visibility: String? = null,
)
