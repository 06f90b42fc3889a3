package sg.weltevio.next.data.repository

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.MomentReadRequest
import sg.weltevio.next.domain.model.MomentStatusItem

class DiaryRepository(
    private val api: DiaryApi,
    private val momentDao: MomentDao,
    private val userStore: UserStore
) {
    private val homeMomentStatusItemsFlow = MutableStateFlow<List<MomentStatusItem>>(emptyList())
    private val diaryCacheWriteMutex = Mutex()

    private companion object

    // 清除提醒：通知 API 全部已读，并清理本地缓存。
    suspend fun markAllMomentsAsRead(): Result<Int> {
        return try {
            // No signed-in user fails with a Result before any API call.
            val ownerUserOid = userStore.userOid.first()
                ?: throw IllegalStateException("请先登录")
            val response = api.readAllMoments()
            // Re-read after the network call so a cleanup that finishes after a switch to another
            // account never clears that account's cache.
            if (userStore.userOid.first() != ownerUserOid) {
                throw IllegalStateException("账号已切换，请重试")
            }
            if (response.code != 0) throw IllegalStateException(response.msg)
            if (response.data.error != 0) throw IllegalStateException(response.data.msg)
            // The lock keeps the DAO clear, the in-memory list and its persisted copy updated
            // together against other cache writers.
            diaryCacheWriteMutex.withLock {
                momentDao.clearNonPullMoments()
                val next = homeMomentStatusItemsFlow.value.filterNot { it.isMatched }
                homeMomentStatusItemsFlow.value = next
                persistHomeStatusItems(next)
            }
            // Reload Home from the server after clearing reminders.
            listMomentsV2()
            Result.success(response.data.updatedCount)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Succeeds only when both response.code and data.error are 0; otherwise the matching msg
     * becomes the failure.
     */
    suspend fun markMomentAsRead(oid: String, diaryOid: String, matchedDiaryOid: String): Result<Unit> {
        return try {
            val response = api.momentRead(MomentReadRequest(oid, diaryOid, matchedDiaryOid))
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    // 寻找同频：请求补充 Moment，超时上限 3 分钟。
    suspend fun refillMoments(diaryOid: String): Result<MomentRefillOutcome> {
        val clientRequestId = UUID.randomUUID().toString()
        return try {
            // 180_000 ms is 3 minutes, covering the whole refill.
            val outcome = withTimeout(180_000L) {
                performMomentRefill(diaryOid, clientRequestId)
            }
            Result.success(outcome)
        } catch (e: TimeoutCancellationException) {
            Result.failure(IOException("寻找同频超时，请稍后重试"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

}
