/*
 * Pairs a trashed diary with its deletion time and its expiry time.
 */
package sg.weltevio.next.domain.model

import java.util.Date

data class DiaryTrashItem(
    val diary: Diary,
    val deletedAt: Date,
    val expiresAt: Date
)
