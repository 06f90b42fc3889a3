package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.model.ChangeDiaryStateRequestV2
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao
) {
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    private companion object

    suspend fun changeDiaryState(
        diaryOid: String,
        audience: DiaryAudience,
        genderFilter: GenderFilter? = null
    ): Result<Unit> {
        return try {
            val response = api.changeDiaryStateV2(ChangeDiaryStateRequestV2(
                diaryOid = diaryOid,
                allowEcho = audience.allowEcho,
                allowPull = audience.allowPull,
                visibleOnProfile = audience.visibleOnProfile,
                visibleToFriends = audience.visibleToFriends,
                visibleToStrangers = audience.visibleToStrangers,
                genderFilter = genderFilter?.apiValue
            ))
            if (response.code == 0) {
                val data = response.data as? Map<*, *>
                // The call can fail twice: a nonzero response.code, or code 0 with a nonzero
                // data["error"]. A missing or non-numeric "error" counts as 0, meaning success.
                val respError = (data?.get("error") as? Number)?.toInt() ?: 0
                if (respError == 0) {
                    // The server change has already succeeded, so a diary with no local row still
                    // returns success and leaves the cache untouched.
                    val existing = diaryDao.getDiaryByOid(diaryOid)
                    if (existing != null) {
                        // Keep isPinned only while the diary still has an audience
                        val preservedPin = if (audience.isAllClosed) false else existing.isPinned
                        // A null genderFilter keeps the stored one rather than clearing it.
                        val updated = existing.copy(
                            state = if (audience.isAllClosed) "private" else "public",
                            isPinned = preservedPin,
                            audience = audience,
                            genderFilter = genderFilter ?: existing.genderFilter
                        )
                        // The memory cache is updated before the database write, and its order is
                        // kept here.
                        val updatedList = diaryMemoryCache.value.map { diary ->
                            if (diary.oid == diaryOid) updated else diary
                        }
                        diaryMemoryCache.value = updatedList
                        diaryDao.insertDiary(updated)
                    }
                    Result.success(Unit)
                } else {
                    val errorMsg = data?.get("msg") as? String ?: "Unknown error"
                    Result.failure(Exception(errorMsg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // Catching Exception also catches CancellationException, so it goes through
            // rethrowIfCancellation before being wrapped; cancelling the coroutine must not turn
            // into a Result.failure.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /** Pin a diary */
    suspend fun pinDiary(diaryOid: String): Result<Unit> {
        return try {
            val response = api.pinDiary(mapOf("diary_oid" to diaryOid))
            if (response.code == 0) {
                val data = response.data as? Map<*, *>
                val respError = (data?.get("error") as? Number)?.toInt() ?: 0
                if (respError == 0) {
                    updateLocalPinStatus(diaryOid, true)
                    Result.success(Unit)
                } else {
                    val errorMsg = data?.get("msg") as? String ?: "Unknown error"
                    Result.failure(Exception(errorMsg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /** Unpin a diary */
    suspend fun unpinDiary(diaryOid: String): Result<Unit> {
        return try {
            val response = api.unpinDiary(mapOf("diary_oid" to diaryOid))
            if (response.code == 0) {
                val data = response.data as? Map<*, *>
                val respError = (data?.get("error") as? Number)?.toInt() ?: 0
                if (respError == 0) {
                    updateLocalPinStatus(diaryOid, false)
                    Result.success(Unit)
                } else {
                    val errorMsg = data?.get("msg") as? String ?: "Unknown error"
                    Result.failure(Exception(errorMsg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /** Update local pin status in memory cache and database */
    private suspend fun updateLocalPinStatus(diaryOid: String, isPinned: Boolean) {
        // If there is no local row, the pin change is reported as success with no local update.
        val existing = diaryDao.getDiaryByOid(diaryOid) ?: return
        val updated = existing.copy(isPinned = isPinned)
        // Re-sorted so pinned diaries come first, newest first within each group. For example,
        // pinning an older diary moves it above newer unpinned ones.
        diaryMemoryCache.value = diaryMemoryCache.value.map { diary ->
            if (diary.oid == diaryOid) updated else diary
        }.sortedWith(compareByDescending<Diary> { it.isPinned }.thenByDescending { it.createdAt })
        diaryDao.insertDiary(updated)
    }

}
