package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import sg.weltevio.next.domain.model.Diary

/**
 * The local copy of diaries (table diaries). Reads for one owner list pinned diaries first, then
 * newest first.
 */
@Dao
interface DiaryDao {
    @Query("SELECT * FROM diaries WHERE ownerOid = :ownerOid ORDER BY isPinned DESC, createdAt DESC")
    fun getDiariesForOwner(ownerOid: String): Flow<List<Diary>>

    @Query("SELECT * FROM diaries WHERE oid = :oid LIMIT 1")
    suspend fun getDiaryByOid(oid: String): Diary?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDiary(diary: Diary)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDiaries(diaries: List<Diary>)

    @Query("DELETE FROM diaries WHERE oid = :oid")
    suspend fun deleteDiaryByOid(oid: String)

    @Query("UPDATE diaries SET collectionOid = :collectionOid, collectionTitle = :collectionTitle WHERE oid = :oid")
    suspend fun updateCollectionFields(oid: String, collectionOid: String?, collectionTitle: String?)

    /** Drops the rows of every other owner, for example after an account switch. */
    @Query("DELETE FROM diaries WHERE ownerOid != :ownerOid")
    suspend fun clearForeignDiaries(ownerOid: String)

    @Query("DELETE FROM diaries")
    suspend fun clearAll()

    /** Clearing and inserting run in one transaction, so readers never see the empty table. */
    @Transaction
    suspend fun clearAndInsert(diaries: List<Diary>) {
        clearAll()
        insertDiaries(diaries)
    }
}
