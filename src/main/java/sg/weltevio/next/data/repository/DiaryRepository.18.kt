package sg.weltevio.next.data.repository

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.domain.model.Diary

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao,
    private val momentDao: MomentDao
) {
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())
    /**
     * Access-ordered map that is not thread-safe, so every access is wrapped in synchronized.
     */
    private val detailDiaryMemoryCache = object : LinkedHashMap<String, Diary>(2, 0.75f, true) {}
    private val diarySaveGeneration = AtomicLong(0L)
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())
    private val albumFirstPageRefreshMutex = Mutex()
    private val diaryCacheWriteMutex = Mutex()
    private val ownDiaryPageMutex = Mutex()
    private val ownDiaryPageState = MutableStateFlow(OwnDiaryPaginationState())

    private companion object

    suspend fun deleteDiary(diaryOid: String): Result<Unit> {
        return try {
            // Read before the server call, because the caches and local row are cleared
            // afterwards. The image OIDs and the pagination shift depend on it.
            val cachedDiary = getCachedDiaryForDetail(diaryOid) ?: diaryDao.getDiaryByOid(diaryOid)
            val requestData = mapOf("diary_oid" to diaryOid)
            val response = api.deleteDiary(requestData)
            if (response.code == 0) {
                val dataMap = response.data as? Map<*, *>
                // A missing or non-numeric error field counts as 0, meaning success.
                val errorResp = (dataMap?.get("error") as? Number)?.toInt() ?: 0
                if (errorResp == 0) {
                    // Locks nest in the order page, cache write, then album refresh. Taking them
                    // in another order elsewhere could deadlock.
                    ownDiaryPageMutex.withLock {
                    diaryCacheWriteMutex.withLock {
                        // Record the OID as locally deleted before clearing the caches.
                        locallyDeletedDiaryOidsFlow.update { it + diaryOid }
                        diarySaveGeneration.incrementAndGet()
                        diaryMemoryCache.value = diaryMemoryCache.value.filterNot { it.oid == diaryOid }
                        synchronized(detailDiaryMemoryCache) {
                            detailDiaryMemoryCache.remove(diaryOid)
                        }
                        removeHomeStatusItem(diaryOid)
                        albumFirstPageRefreshMutex.withLock {
                            removeDiaryFromAlbumCache(diaryOid, cachedDiary?.images?.mapTo(LinkedHashSet()) { it.oid }.orEmpty())
                        }
                        ownDiaryPageState.update { state ->
                            val shouldShiftPagination = diaryOid in state.firstPageOids || cachedDiary != null
                            state.copy(
                                nextOffset = if (shouldShiftPagination) {
                                    (state.nextOffset - 1).coerceAtLeast(0)
                                } else {
                                    state.nextOffset
                                },
                                total = state.total?.minus(1)?.coerceAtLeast(0),
                                firstPageOids = state.firstPageOids.filterNot { it == diaryOid }
                            )
                        }
                        // Local rows are removed only after the server confirms the delete.
                        diaryDao.deleteDiaryByOid(diaryOid)
                        momentDao.deleteMomentsByDiaryOid(diaryOid)
                    } // end diaryCacheWriteMutex.withLock
                    } // end ownDiaryPageMutex.withLock
                    Result.success(Unit)
                } else {
                    val msg = (dataMap?.get("msg") as? String) ?: "Unknown error"
                    Result.failure(Exception(msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // Cancellation propagates instead of becoming a failed Result.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

}
