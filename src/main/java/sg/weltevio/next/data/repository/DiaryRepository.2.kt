package sg.weltevio.next.data.repository

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.domain.model.MomentsData

class DiaryRepository @Inject constructor(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao,
    private val momentDao: MomentDao,
    private val userStore: UserStore,
    /** 缓存写入等后台操作派发 */
    private val repositoryScope: CoroutineScope,
    private val detailDiaryMemoryCache: DetailDiaryMemoryCache,
    /** 本地已删除的日记 oid；列表结果据此过滤 */
    private val locallyDeletedDiaryOidsFlow: MutableStateFlow<Set<String>>,
    private val diaryCacheWriteMutex: Mutex,
    private val homeCacheGson: Gson,
    private val homeCacheWriteGeneration: AtomicLong,
    private val lastHomeCacheOidKey: String
) {
    /** 后台落盘 */
    private fun persistHomeStatusItems(items: List<MomentStatusItem>) {
        // The generation is taken before launching, so a later call always gets a higher number
        // and the older task drops its write after the suspending user-oid read.
        val gen = homeCacheWriteGeneration.incrementAndGet()
        repositoryScope.launch {
            try {
                val oid = userStore.userOid.first()?.takeIf { it.isNotBlank() } ?: return@launch
                // 已有更新的写入时放弃本次写入
                if (gen != homeCacheWriteGeneration.get()) return@launch
                getHomeCachePrefs()
                    .edit()
                    .putString(lastHomeCacheOidKey, oid)
                    .putString(homeCacheKey(oid), homeCacheGson.toJson(items))
                    .apply()
            } catch (_: Exception) {
                // 忽略首页缓存写入异常
            }
        }
    }

    /** 清空详情内存缓存；用户已登录时删除非本人日记行 */
    suspend fun cleanupForeignDiaries() {
        synchronized(detailDiaryMemoryCache) { detailDiaryMemoryCache.clear() }
        // With no logged-in oid, only the memory cache is cleared and database rows stay.
        val oid = userStore.userOid.first()?.takeIf { it.isNotBlank() } ?: return
        diaryDao.clearForeignDiaries(oid)
    }

    suspend fun listMoments(
        offset: Int = 0,
        limit: Int = 20,
        scene: String = "unread"
    ): Result<List<Moment>> {
        try {
            val resp = api.listMoments(
                mapOf("offset" to offset, "limit" to limit, "scene" to scene)
            )
            if (resp.code != 0) return Result.failure(Exception(resp.msg))

            val module: MomentsData = resp.data
            // The response envelope and the inner module each carry their own error code, and
            // either one being nonzero fails the call.
            if (module.error != 0) return Result.failure(Exception(module.msg))

            val rawList = module.data.moments
            val items = diaryCacheWriteMutex.withLock {
                // Filtering and the DAO write share the mutex, so the deleted set is read at write
                // time and removed diaries are not written back into the cache.
                val safeList = rawList.filterNot { it.diary_oid in locallyDeletedDiaryOidsFlow.value }
                if (scene == "unread") {
                    // Only the unread scene is cached. The first page replaces the unread rows,
                    // and later pages are added to them.
                    if (offset == 0) {
                        momentDao.replaceUnreadMomentsPreservingPull(safeList)
                    } else {
                        momentDao.insertMoments(safeList)
                    }
                }
                safeList
            }
            return Result.success(items)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            return Result.failure(e)
        }
    }

    private companion object
}
