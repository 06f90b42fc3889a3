/*
 * Immutable record of one like: the liking user, its creation time, and optional avatar fields.
 */
package sg.weltevio.next.domain.model

import java.util.Date

data class Like(
    val oid: String? = null,
    val user: User,
    val createdAt: Date,
    val avatarPath: String? = null,
    val avatarFrameId: String? = null
)
