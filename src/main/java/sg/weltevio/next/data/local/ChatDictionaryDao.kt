/*
 * Room data-access interface for the chat_dictionaries table, where each row is one owner's record
 * of one chat, keyed by ownerId and chatOid. It reads either as a live Flow or as one-time lists,
 * and it writes by upsert or by delete, scoped to one chat, to one owner or to the whole table.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDictionaryDao {

    @Query("SELECT * FROM chat_dictionaries WHERE ownerId = :ownerId")
    fun getChatDictionariesByOwner(ownerId: String): Flow<List<ChatDictionaryEntity>>

    @Query("SELECT * FROM chat_dictionaries WHERE ownerId = :ownerId AND chatOid = :chatOid LIMIT 1")
    suspend fun getChatDictionary(ownerId: String, chatOid: String): ChatDictionaryEntity?

    @Query("SELECT * FROM chat_dictionaries WHERE ownerId = :ownerId")
    suspend fun getChatDictionariesSnapshotByOwner(ownerId: String): List<ChatDictionaryEntity>

    /**
     * REPLACE on the composite key overwrites an existing row for the same owner and chat instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChatDictionaries(items: List<ChatDictionaryEntity>)

    @Query("DELETE FROM chat_dictionaries WHERE ownerId = :ownerId AND chatOid = :chatOid")
    suspend fun deleteChatDictionary(ownerId: String, chatOid: String)

    @Query("DELETE FROM chat_dictionaries WHERE ownerId = :ownerId")
    suspend fun clearChatDictionariesByOwner(ownerId: String)

    @Query("DELETE FROM chat_dictionaries")
    suspend fun clearAll()
}
