/*
 * Stores one friend profile update per owner in the Room table friend_updates; the composite key
 * lets one oid appear once under each ownerId.
 */
package sg.weltevio.next.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "friend_updates", primaryKeys = ["ownerId", "oid"])
data class ChatUserUpdate(
    val oid: String,
    val ownerId: String,
    val name: String,
    val gender: String,
    val avatarPath: String?,
    val avatarFrameId: String? = null,
    @ColumnInfo(name = "timestamp") val lastPublishedAt: Long,
    val remark: String? = null,
)
