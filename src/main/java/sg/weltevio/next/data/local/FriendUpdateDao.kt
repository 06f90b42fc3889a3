/*
 * Room access to the friend_updates table, scoped by ownerId and ordered newest timestamp first,
 * either as a live Flow or as a one-off list.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import sg.weltevio.next.domain.model.ChatUserUpdate

@Dao
interface FriendUpdateDao {
    @Query("SELECT * FROM friend_updates WHERE ownerId = :ownerId ORDER BY timestamp DESC")
    fun getUpdatesByOwner(ownerId: String): Flow<List<ChatUserUpdate>>

    @Query("SELECT * FROM friend_updates WHERE ownerId = :ownerId ORDER BY timestamp DESC")
    suspend fun getUpdatesSnapshotByOwner(ownerId: String): List<ChatUserUpdate>

    @Query("DELETE FROM friend_updates WHERE ownerId = :ownerId")
    suspend fun clearUpdatesByOwner(ownerId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUpdates(updates: List<ChatUserUpdate>)

    @Query("DELETE FROM friend_updates")
    suspend fun clearAll()

    /**
     * Runs in one transaction, so the delete and insert commit together and the owner's old rows
     * are fully replaced. An empty list just clears that owner.
     */
    @Transaction
    suspend fun updateFriendUpdates(ownerId: String, updates: List<ChatUserUpdate>) {
        clearUpdatesByOwner(ownerId)
        insertUpdates(updates)
    }
}
