/*
 * Room DAO for cached chat messages, each scoped by owner and chat and identified by a cache key.
 * Outgoing rows move through pending and failed flags. markInterruptedOutgoing turns a pending row
 * into a failed one. deleteFailedOutgoingMessage removes only failed rows, while
 * clearUnsentOutgoingMessages drops both kinds. upsertOutgoingMessage reads and then writes inside
 * one transaction, so a row that is already confirmed is kept.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedChatMessageDao {
    /**
     * Newest first by sent_at.
     */
    @Query("SELECT * FROM cached_chat_messages WHERE owner_id = :ownerId AND chat_oid = :chatOid ORDER BY sent_at DESC")
    suspend fun getMessagesByChat(ownerId: String, chatOid: String): List<CachedChatMessage>

    @Query("SELECT * FROM cached_chat_messages WHERE owner_id = :ownerId AND chat_oid = :chatOid AND cache_key = :cacheKey LIMIT 1")
    suspend fun getMessage(ownerId: String, chatOid: String, cacheKey: String): CachedChatMessage?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(message: CachedChatMessage)

    @Transaction
    suspend fun upsertOutgoingMessage(message: CachedChatMessage) {
        val existing = getMessage(message.ownerId, message.chatOid, message.cacheKey)
        // A row that is neither pending nor failed and whose oid lacks the "local-" prefix is kept
        // as is, and the new write is dropped. Otherwise REPLACE overwrites it.
        if (existing != null && !existing.isPending && !existing.isFailed && !existing.oid.startsWith("local-")) {
            return
        }
        upsertMessage(message)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(messages: List<CachedChatMessage>)

    @Query("DELETE FROM cached_chat_messages WHERE owner_id = :ownerId AND chat_oid = :chatOid AND cache_key = :cacheKey")
    suspend fun deleteMessage(ownerId: String, chatOid: String, cacheKey: String)

    @Query(
        "DELETE FROM cached_chat_messages " +
            "WHERE owner_id = :ownerId AND chat_oid = :chatOid AND cache_key = :cacheKey AND is_failed = 1"
    )
    /**
     * Returns the number of deleted rows, so 0 means no failed row matched the key.
     */
    suspend fun deleteFailedOutgoingMessage(ownerId: String, chatOid: String, cacheKey: String): Int

    @Query(
        "UPDATE cached_chat_messages " +
            "SET is_pending = 0, is_failed = 1 " +
            "WHERE owner_id = :ownerId AND chat_oid = :chatOid AND cache_key = :cacheKey " +
            "AND is_from_me = 1 AND is_pending = 1"
    )
    /**
     * Only my own rows that are still pending change. Failed or received rows are left alone.
     */
    suspend fun markInterruptedOutgoing(ownerId: String, chatOid: String, cacheKey: String)

    @Query(
        "DELETE FROM cached_chat_messages " +
            "WHERE owner_id = :ownerId AND chat_oid = :chatOid AND is_from_me = 1 " +
            "AND (is_pending = 1 OR is_failed = 1)"
    )
    suspend fun clearUnsentOutgoingMessages(ownerId: String, chatOid: String)

    @Query("DELETE FROM cached_chat_messages WHERE owner_id = :ownerId AND chat_oid = :chatOid")
    suspend fun clearMessagesByChat(ownerId: String, chatOid: String)

    @Query(
        "SELECT * FROM cached_chat_messages WHERE owner_id = :ownerId AND text LIKE '%' || :query || '%' ORDER BY sent_at DESC"
    )
    suspend fun searchMessagesByText(ownerId: String, query: String): List<CachedChatMessage>
}
