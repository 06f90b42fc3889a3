/*
 * Holds one comment on a diary, with its author, text, creation time, visibility and optional
 * avatar and reply data.
 */
package sg.weltevio.next.domain.model

import java.util.Date

/**
 * Visibility defaults to "public", and every reply and avatar field defaults to null.
 */
data class Comment(
    val oid: String,
    val user: User,
    val content: String,
    val visibility: String = "public",
    val createdAt: Date,
    val avatarPath: String? = null,
    val avatarFrameId: String? = null,
    val replyToCommentOid: String? = null,
    val replyToUserOid: String? = null,
    val replyToUserName: String? = null,
    val replyToContent: String? = null,
)
