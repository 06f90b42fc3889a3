package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.domain.model.LitHistoryItem
import sg.weltevio.next.domain.model.MomentStatusItem

@Suppress("TooManyFunctions")
class DiaryRepository(
    internal val api: DiaryApi,
    private val momentDao: MomentDao
) {
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())
    private val homeMomentStatusItemsFlow = MutableStateFlow<List<MomentStatusItem>>(emptyList())
    private val diaryCacheWriteMutex = Mutex()

    suspend fun listMomentsV2(offset: Int, limit: Int): Result<List<MomentStatusItem>> {
        return try {
            val response = api.listMomentsV2(mapOf("offset" to offset, "limit" to limit))
            // Envelope code and body error are checked separately; either nonzero fails with that
            // level's message.
            if (response.code != 0) return Result.failure(Exception(response.msg))
            val body = response.data
            if (body.error != 0) return Result.failure(Exception(body.msg))
            // Held across filtering and both cache writes, so reading the deleted-OID set and
            // replacing the cached moments and home list happen as one step for writers sharing
            // this mutex.
            diaryCacheWriteMutex.withLock {
                // Drops items deleted locally even if the server still returns them, so a stale
                // page cannot bring them back.
                val filteredItems =
                    body.data.items.filterNot { it.diaryOid in locallyDeletedDiaryOidsFlow.value }
                // Only the first page replaces the cached unread moments and the home status list
                if (offset == 0) {
                    momentDao.replaceUnreadMomentsPreservingPull(
                        filteredItems.flatMap { it.moments }
                    )
                    homeMomentStatusItemsFlow.value = filteredItems
                    persistHomeStatusItems(filteredItems)
                }
                Result.success(filteredItems)
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun listLitHistory(
        offset: Int = 0,
        limit: Int = 20
    ): Result<List<LitHistoryItem>> {
        return try {
            val response = api.listLitHistory(mapOf("offset" to offset, "limit" to limit))
            if (response.code == 0) {
                val body = response.data
                if (body.error == 0) {
                    Result.success(body.data.items)
                } else {
                    Result.failure(Exception(body.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun deleteLitHistory(historyOid: String): Result<Unit> {
        return try {
            val response = api.deleteLitHistory(mapOf("history_oid" to historyOid))
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                // When both levels report errors, the envelope message wins.
                val msg = if (response.code != 0) response.msg else response.data.msg
                Result.failure(Exception(msg))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun syncDiaries(): Result<Unit> {
        // Discards the success value; a failure's exception passes through unchanged.
        return refreshOwnDiaries().fold(
            onSuccess = {
                Result.success(Unit)
            },
            onFailure = { exception ->
                Result.failure(exception)
            }
        )
    }

    private companion object
}
