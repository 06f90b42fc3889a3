/*
 * Room data-access interface for the chat_list_items table, scoped per owner. It serves an ordered
 * live list and one-time reads. It also inserts, deletes and clears rows, resets pins and marks
 * chats lit-only.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatListDao {
    /**
     * Pinned chats come first, with the earliest pinnedAt first. The rest follow with the newest
     * lastMessageAt first, and chatOid descending breaks ties. For example, pins at 5 and 2 list
     * as 2 then 5.
     */
    @Query("SELECT * FROM chat_list_items WHERE ownerId = :ownerId ORDER BY isPinned DESC, CASE WHEN isPinned THEN pinnedAt ELSE -1 END ASC, lastMessageAt DESC, chatOid DESC")
    fun getChatListByOwner(ownerId: String): Flow<List<ChatListItemEntity>>

    @Query("SELECT * FROM chat_list_items WHERE ownerId = :ownerId AND chatOid = :chatOid LIMIT 1")
    suspend fun getChatListItem(ownerId: String, chatOid: String): ChatListItemEntity?

    @Query("SELECT * FROM chat_list_items WHERE ownerId = :ownerId")
    suspend fun getChatListSnapshotByOwner(ownerId: String): List<ChatListItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChatListItems(items: List<ChatListItemEntity>)

    @Query("UPDATE chat_list_items SET isPinned = 0 WHERE ownerId = :ownerId AND chatOid NOT IN (:pinnedOids)")
    suspend fun clearMissingPins(ownerId: String, pinnedOids: List<String>)

    @Query("DELETE FROM chat_list_items WHERE ownerId = :ownerId AND chatOid = :chatOid")
    suspend fun deleteChatListItem(ownerId: String, chatOid: String)

    @Query("DELETE FROM chat_list_items WHERE ownerId = :ownerId")
    suspend fun clearChatListByOwner(ownerId: String)

    /**
     * Only ever sets the flag to 1, and no query here resets it.
     */
    @Query("UPDATE chat_list_items SET isLitOnly = 1 WHERE ownerId = :ownerId AND chatOid IN (:chatOids)")
    suspend fun markLitOnly(ownerId: String, chatOids: List<String>)

    /**
     * Runs in one transaction, so the owner's rows are deleted and the new items inserted
     * together, and a failing insert rolls the delete back.
     */
    @Transaction
    suspend fun replaceChatList(ownerId: String, items: List<ChatListItemEntity>) {
        clearChatListByOwner(ownerId)
        insertChatListItems(items)
    }

    @Query("DELETE FROM chat_list_items")
    suspend fun clearAll()
}
