/*
 * Room access to cached chats kept per ownerId: reads stream newest first as a Flow, and
 * updateChats replaces an owner's whole set by deleting then inserting in one transaction.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import sg.weltevio.next.domain.model.Chat

@Dao
interface ChatDao {
    /**
     * The Flow emits again whenever the chats table changes.
     */
    @Query("SELECT * FROM chats WHERE ownerId = :ownerId ORDER BY timestamp DESC")
    fun getChatsByOwner(ownerId: String): Flow<List<Chat>>

    /**
     * A conflicting row is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChats(chats: List<Chat>)

    @Query("DELETE FROM chats WHERE ownerId = :ownerId")
    suspend fun clearChatsByOwner(ownerId: String)

    /**
     * Matching ownerId too leaves another owner's chat with the same oid untouched.
     */
    @Query("DELETE FROM chats WHERE oid = :chatOid AND ownerId = :ownerId")
    suspend fun deleteChatByOwner(ownerId: String, chatOid: String)

    /**
     * Not owner-scoped; gives null when no row matches.
     */
    @Query("SELECT * FROM chats WHERE oid = :chatOid")
    suspend fun getChat(chatOid: String): Chat?

    @Query("DELETE FROM chats")
    suspend fun clearAll()

    @Transaction
    suspend fun updateChats(ownerId: String, chats: List<Chat>) {
        // Deleting first drops chats missing from the new list, so an empty list leaves the owner
        // with none.
        clearChatsByOwner(ownerId)
        insertChats(chats)
    }
}
