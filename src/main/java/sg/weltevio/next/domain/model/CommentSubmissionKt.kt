/*
 * Builds a reply target from an existing comment.
 */
@file:JvmName("CommentSubmissionKt")

package sg.weltevio.next.domain.model

/**
 * Truncates name to 100 characters and content to 500, so a 600-character comment keeps its first
 * 500.
 */
fun Comment.asReplyTarget(): CommentReplyTarget =
    CommentReplyTarget(
        oid = oid,
        name = user.name.take(100),
        content = content.take(500),
    )
