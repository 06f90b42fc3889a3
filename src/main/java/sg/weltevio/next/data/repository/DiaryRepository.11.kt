package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.model.DeleteCloudDiaryDraftRequest
import sg.weltevio.next.data.model.DiaryTrashAccessRequest
import sg.weltevio.next.data.model.DiaryTrashRestoreRequest
import sg.weltevio.next.data.model.DiaryTrashUnlockRequest
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryTrashPage

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao
) {

    // 内存缓存
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    // Track which diaries have been locally deleted
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())

    suspend fun deleteCloudDraft(draftOid: String, expectedOwnerOid: String): Result<Unit> {
        return try {
            val response = api.deleteCloudDraft(
                DeleteCloudDiaryDraftRequest(draftOid),
                draftAccountAuthorization(expectedOwnerOid)
            )
            // A nonzero outer code fails before the inner error field is read.
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                // Besides 0, error 4 also counts as success, so the caller sees the draft as
                // deleted for either result.
                if (data.error == 0 || data.error == 4) Result.success(Unit) else Result.failure(Exception(data.msg))
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown rather than wrapped in a failed Result.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun unlockDiaryTrash(password: String): Result<String> {
        return try {
            val response = api.unlockDiaryTrash(DiaryTrashUnlockRequest(password))
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                // Error 0 with a null or blank token is still a failure.
                if (data.error == 0 && !data.accessToken.isNullOrBlank()) {
                    Result.success(data.accessToken)
                } else {
                    Result.failure(Exception(data.msg))
                }
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun diaryTrashSummary(): Result<Int> {
        return try {
            val response = api.diaryTrashSummary()
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                if (data.error == 0) {
                    // A negative pending count is reported as 0.
                    Result.success(data.pendingCount.coerceAtLeast(0))
                } else {
                    Result.failure(Exception(data.msg))
                }
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun listDiaryTrash(accessToken: String): Result<DiaryTrashPage> {
        return try {
            val response = api.listDiaryTrash(DiaryTrashAccessRequest(accessToken))
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                if (data.error == 0) {
                    Result.success(
                        DiaryTrashPage(
                            diaries = data.diaries.mapNotNull { it.toTrashDomain() },
                            count = data.count,
                            limit = data.limit,
                            retentionSeconds = data.retentionSeconds
                        )
                    )
                } else {
                    Result.failure(Exception(data.msg))
                }
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun restoreDiaryFromTrash(
        accessToken: String,
        diaryOid: String
    ): Result<Diary> {
        return try {
            val response = api.restoreDiaryFromTrash(DiaryTrashRestoreRequest(accessToken, diaryOid))
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                val restored = data.diary?.toDiaryDomain()
                // Both error 0 and a diary that maps are required. Otherwise the failure carries
                // data.msg.
                if (data.error == 0 && restored != null) {
                    // The restored oid leaves the locally deleted set before it enters the cache.
                    locallyDeletedDiaryOidsFlow.update { it - restored.oid }
                    // Dropping any entry with the same oid before appending keeps one copy per
                    // oid. The list is then sorted newest updatedAt first, with ties going to the
                    // lower id, e.g. updatedAt 9 before 5.
                    diaryMemoryCache.value =
                        (diaryMemoryCache.value.filterNot { it.oid == restored.oid } + restored)
                            .sortedWith(
                                compareByDescending<Diary> { it.updatedAt }
                                    .thenBy { it.id }
                            )
                    // The memory cache is already updated here, so if this insert throws, a
                    // failure is returned while the cache still holds the restored diary.
                    diaryDao.insertDiary(restored)
                    Result.success(restored)
                } else {
                    Result.failure(Exception(data.msg))
                }
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    private companion object
}
