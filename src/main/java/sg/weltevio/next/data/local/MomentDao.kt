package sg.weltevio.next.data.local

import kotlinx.coroutines.flow.Flow
import sg.weltevio.next.domain.model.Moment

interface MomentDao {
    fun getAllMoments(): Flow<List<Moment>>

    suspend fun insertMoments(moments: List<Moment>)

    suspend fun clearAll()

    suspend fun deleteMomentsByOwnerOid(ownerOid: String)

    suspend fun deleteMomentsByDiaryOid(diaryOid: String)

    suspend fun deleteMomentByOid(oid: String)

    suspend fun updateLikeStatusByDiaryOid(diaryOid: String, liked: Boolean)

    suspend fun updateLikeStatusByMomentOid(momentOid: String, liked: Boolean)

    suspend fun clearNonPullMoments()

    /**
     * Clears before inserting, since the reverse order would also wipe the new rows.
     */
    suspend fun clearAndInsert(moments: List<Moment>) {
        clearAll()
        insertMoments(moments)
    }

    /**
     * Pull moments survive; only non-pull rows are cleared before the insert.
     */
    suspend fun replaceUnreadMomentsPreservingPull(moments: List<Moment>) {
        clearNonPullMoments()
        insertMoments(moments)
    }
}
