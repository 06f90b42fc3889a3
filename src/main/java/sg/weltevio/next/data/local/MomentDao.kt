/*
 * Room DAO over the moments table, offering a live feed of all rows, replacing inserts, and
 * deletes and like updates keyed by moment, diary or owner id. The two @Transaction helpers pair a
 * delete with an insert, so both apply together or neither does.
 */
package sg.weltevio.next.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import sg.weltevio.next.domain.model.Moment

@Dao
interface MomentDao {
    /**
     * Newest diary comes first, and rows of the same diary follow ascending rank.
     */
    @Query("SELECT * FROM moments ORDER BY diaryCreatedAt DESC, rank ASC")
    fun getAllMoments(): Flow<List<Moment>>

    /**
     * A row whose key already exists is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMoments(moments: List<Moment>)

    @Query("DELETE FROM moments")
    suspend fun clearAll()

    @Query("DELETE FROM moments WHERE matched_diary_owner_oid = :ownerOid")
    suspend fun deleteMomentsByOwnerOid(ownerOid: String)

    @Query("DELETE FROM moments WHERE diary_oid = :diaryOid")
    suspend fun deleteMomentsByDiaryOid(diaryOid: String)

    @Query("DELETE FROM moments WHERE oid = :oid")
    suspend fun deleteMomentByOid(oid: String)

    /**
     * This matches on matched_diary_oid, not the diary_oid column used by deleteMomentsByDiaryOid.
     */
    @Query("UPDATE moments SET isLiked = :liked WHERE matched_diary_oid = :diaryOid")
    suspend fun updateLikeStatusByDiaryOid(diaryOid: String, liked: Boolean)

    @Query("UPDATE moments SET isLiked = :liked WHERE oid = :momentOid")
    suspend fun updateLikeStatusByMomentOid(momentOid: String, liked: Boolean)

    /**
     * Only rows whose diary_oid is the literal 'PULL' are kept.
     */
    @Query("DELETE FROM moments WHERE diary_oid != 'PULL'")
    suspend fun clearNonPullMoments()

    @Transaction
    suspend fun clearAndInsert(moments: List<Moment>) {
        clearAll()
        insertMoments(moments)
    }

    @Transaction
    suspend fun replaceUnreadMomentsPreservingPull(moments: List<Moment>) {
        clearNonPullMoments()
        insertMoments(moments)
    }
}
