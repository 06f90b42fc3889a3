package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.model.AddDiariesToCollectionRequest
import sg.weltevio.next.data.model.SaveDiaryCollectionRequest
import sg.weltevio.next.data.model.SetDiaryCollectionsRequest
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection

class DiaryRepository constructor(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao,
) {
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    private companion object

    /**
     * 保存日记合集元信息。
     */
    suspend fun saveDiaryCollection(
        collectionOid: String?,
        title: String,
        description: String?,
        visibleToVisitors: Boolean,
        sortMode: String?,
        updateCover: Boolean,
        coverImageOid: String?,
    ): Result<DiaryCollection> {
        return try {
            val response = api.saveDiaryCollection(
                SaveDiaryCollectionRequest(
                    collectionOid,
                    title,
                    description,
                    visibleToVisitors,
                    sortMode,
                    updateCover,
                    coverImageOid,
                )
            )
            // Two checks must pass: the outer code, then data.error. The failure message comes
            // from whichever level failed.
            if (response.code == 0) {
                // Even with error 0, a missing collection still counts as failure and reports
                // data.msg.
                val item = response.data.takeIf { it.error == 0 }?.collection
                if (item != null) {
                    Result.success(item.toDomain())
                } else {
                    Result.failure(Exception(response.data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException, so rethrowIfCancellation runs
            // before any error is wrapped into a Result.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 删除日记合集。
     */
    suspend fun deleteDiaryCollection(collectionOid: String): Result<Unit> {
        return try {
            val response = api.deleteDiaryCollection(
                mapOf("collection_oid" to collectionOid)
            )
            if (response.code == 0) {
                if (response.data.error == 0) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(response.data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 设置或取消单篇日记的合集。传空列表表示移出全部合集；本地只记录列表中的第一个合集。
     */
    suspend fun setDiaryCollections(
        diaryOid: String,
        collectionOids: List<String>,
        collectionTitle: String? = null,
    ): Result<Unit> {
        return try {
            val response = api.setDiaryCollections(
                SetDiaryCollectionsRequest(
                    diaryOid,
                    collectionOids,
                )
            )
            if (response.code == 0) {
                if (response.data.error == 0) {
                    // Only the first collection is stored locally. An empty list clears both the
                    // oid and the title, and collectionTitle is then ignored.
                    val collectionOid = collectionOids.firstOrNull()
                    val title = if (collectionOid == null) null else collectionTitle
                    // Local state changes only after the server confirms success. The membership
                    // cache is invalidated afterwards so it is rebuilt from the new state.
                    updateLocalDiaryCollection(diaryOid, collectionOid, title)
                    invalidateCollectionMembershipCache()
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(response.data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    // 同步更新内存缓存和本地数据库中日记的合集归属；本地找不到该日记时不做任何事
    private suspend fun updateLocalDiaryCollection(
        diaryOid: String,
        collectionOid: String?,
        collectionTitle: String?,
    ) {
        // The database is checked first and the memory cache second. A diary held only in memory
        // is written to the database by insertDiary.
        val current = diaryDao.getDiaryByOid(diaryOid)
            ?: diaryMemoryCache.value.firstOrNull { it.oid == diaryOid }
            ?: return
        val updated = current.copy(collectionOid = collectionOid, collectionTitle = collectionTitle)
        // This only replaces entries already in the list. A diary found only in the database is
        // not added to memory.
        diaryMemoryCache.value = diaryMemoryCache.value.map { if (it.oid == diaryOid) updated else it }
        diaryDao.insertDiary(updated)
    }

    /**
     * 将现有日记批量收集到指定合集。moveFromOther 表示是否移动已属于其他合集的日记。
     */
    suspend fun addDiariesToCollection(
        collectionOid: String,
        diaryOids: List<String>,
        moveFromOther: Boolean = false,
    ): Result<DiaryCollection> {
        return try {
            val response = api.addDiariesToCollection(
                AddDiariesToCollectionRequest(
                    collectionOid,
                    diaryOids,
                    moveFromOther,
                )
            )
            if (response.code == 0) {
                // Local updates use the oid and title the server returned, not the collectionOid
                // argument.
                val collection = response.data.takeIf { it.error == 0 }?.collection?.toDomain()
                if (collection != null) {
                    // Every requested diary is marked locally with the returned collection,
                    // whatever moveFromOther was. Diaries missing locally are skipped.
                    diaryOids.forEach { diaryOid ->
                        updateLocalDiaryCollection(
                            diaryOid = diaryOid,
                            collectionOid = collection.oid,
                            collectionTitle = collection.title,
                        )
                    }
                    invalidateCollectionMembershipCache()
                    Result.success(collection)
                } else {
                    Result.failure(Exception(response.data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

}
