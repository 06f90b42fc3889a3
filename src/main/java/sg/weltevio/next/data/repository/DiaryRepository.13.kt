package sg.weltevio.next.data.repository

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.api.DiaryMediaApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DiaryAudienceDto
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.MomentStatusItem

// Diary repository: deleting a diary image remotely, clearing the local diary caches, looking up a
// diary by id, and loading the default audience and caching it in the home cache preferences.

private const val ALBUM_PAGE_CACHE_KEY = "album_first_page"

@Singleton
class DiaryRepository @Inject constructor(
    private val api: DiaryApi,
    private val mediaApi: DiaryMediaApi,
    private val diaryDao: DiaryDao,
    private val momentDao: MomentDao,
    private val userStore: UserStore,
    applicationContext: Context
) {
    internal val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    private val detailDiaryMemoryCache = object : LinkedHashMap<String, Diary>() {}

    /** 自增以取消过期后台整表写入。 */
    internal val diarySaveGeneration = AtomicLong(0)

    /** 已在本地标记删除的日记 oid；按 oid 查询时直接返回 null。 */
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())

    private val homeMomentStatusItemsFlow = MutableStateFlow<List<MomentStatusItem>>(emptyList())

    private val albumCachePrefs = applicationContext.getSharedPreferences(
        "novelline_album_cache",
        android.content.Context.MODE_PRIVATE
    )

    private val albumPageMemoryCache = MutableStateFlow<AlbumImagePage?>(null)

    /** 相册首页内存缓存上次刷新的时间（ms）。 */
    private var albumFirstPageRefreshedAtMillis: Long = 0L

    private val ownDiaryPageState = MutableStateFlow(OwnDiaryPaginationState())

    private val homeCacheGson = Gson()

    private val homeCacheWriteGeneration = AtomicLong(0)

    private val lastHomeCacheOidKey = "last_home_cache_oid"

    private companion object

    suspend fun deleteDiaryImage(imageOid: String): Result<Unit> = try {
        val response = mediaApi.deleteDiaryImage(mapOf("image_oid" to imageOid))
        if (response.code == 0) {
            val map = response.data as? Map<*, *>
            // A missing or non-numeric error field counts as 0, meaning success. Number covers
            // JSON numbers parsed as Double.
            val error = (map?.get("error") as? Number)?.toInt() ?: 0
            if (error == 0) {
                Result.success(Unit)
            } else {
                val msg = map?.get("msg") as? String ?: "Unknown error"
                Result.failure(Exception(msg))
            }
        } else {
            Result.failure(Exception(response.msg))
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not wrapped into a failed Result.
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun clearLocal() {
        // Bumped before anything is cleared, so a background full-table write started earlier sees
        // a stale generation and drops its result instead of refilling the caches.
        diarySaveGeneration.incrementAndGet()
        diaryMemoryCache.value = emptyList()
        // The detail map is a plain LinkedHashMap, so it is cleared under its own monitor.
        synchronized(detailDiaryMemoryCache) {
            detailDiaryMemoryCache.clear()
        }
        homeMomentStatusItemsFlow.value = emptyList()
        // Same for pending home cache writes: bumping first keeps an in-flight write from
        // restoring entries removed below.
        homeCacheWriteGeneration.incrementAndGet()
        // Only the last owner key and home_status_items_ entries are removed; per-owner
        // default_audience_ entries stay. All removals go out in one asynchronous apply().
        val editor = getHomeCachePrefs().edit()
        // Drop the last home cache owner and all cached home status items.
        getHomeCachePrefs().all.keys
            .filter { it == lastHomeCacheOidKey || it.startsWith("home_status_items_") }
            .forEach { editor.remove(it) }
        editor.apply()
        albumPageMemoryCache.value = null
        albumFirstPageRefreshedAtMillis = 0L
        ownDiaryPageState.value = OwnDiaryPaginationState()
        locallyDeletedDiaryOidsFlow.value = emptySet()
        albumCachePrefs.edit().remove(ALBUM_PAGE_CACHE_KEY).apply()
        diaryDao.clearAll()
        momentDao.clearAll()
    }

    suspend fun getDiaryByOid(oid: String): Diary? {
        // Locally deleted oids are checked first, so a diary still held in memory or in the
        // database is never returned.
        if (oid in locallyDeletedDiaryOidsFlow.value) return null
        getCachedDiaryForDetail(oid)?.let { return it }
        val diary = diaryDao.getDiaryByOid(oid) ?: return null
        // A database hit is copied into the detail cache so the next lookup skips the DAO.
        cacheDiaryForDetail(diary)
        return diary
    }

    fun cachedDefaultAudience(): DiaryAudience? {
        val oid = userStore.cachedUser?.oid ?: return null
        // Unparsable JSON gives null rather than throwing.
        val json = getHomeCachePrefs().getString("default_audience_$oid", null) ?: return null
        return runCatching {
            homeCacheGson.fromJson(json, DiaryAudienceDto::class.java).toDomain()
        }.getOrNull()
    }

    suspend fun loadDefaultAudience(expectedOwner: String? = null): Result<DiaryAudience?> = try {
        // No signed-in user throws here, and the catch turns it into Result.failure.
        val ownerOid = checkNotNull(userStore.userOid.first()) { "\u8bf7\u5148\u767b\u5f55" }
        check(expectedOwner == null || expectedOwner == ownerOid) {
            "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u8bd5"
        }
        val response = api.getDiaryPreferences()
        // The account may have changed while the request was in flight.
        check(userStore.userOid.first() == ownerOid) {
            "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u8bd5"
        }
        check(response.code == 0) { response.msg }
        check(response.data.error == 0) { response.data.msg }
        // A Pro user with no audience gets all-open. A non-Pro user gets null, which removes the
        // cached entry.
        val audience = if (response.data.isPro) {
            response.data.audience ?: DiaryAudienceDto.from(DiaryAudience.allOpen())
        } else {
            null
        }
        val editor = getHomeCachePrefs().edit()
        if (audience == null) {
            editor.remove("default_audience_$ownerOid")
        } else {
            editor.putString("default_audience_$ownerOid", homeCacheGson.toJson(audience))
        }
        editor.apply()
        Result.success(audience?.toDomain())
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }
}
