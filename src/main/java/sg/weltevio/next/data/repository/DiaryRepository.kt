package sg.weltevio.next.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.api.DiaryMediaApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem

class DiaryRepository(
    internal val appContext: Context,
    private val api: DiaryApi,
    private val mediaApi: DiaryMediaApi,
    private val diaryDao: DiaryDao,
    private val momentDao: MomentDao,
    private val userStore: UserStore,
    private val sseManager: SSEManager
) {
    /**
     * Repository-scoped coroutine scope for background work.
     * Uses SupervisorJob so a single child failure does not cancel others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    /**
     * Diaries handed over for detail navigation, looked up by oid when the
     * main diary cache does not hold them.
     */
    private val detailDiaryMemoryCache = object :
        LinkedHashMap<String, Diary>(16, 0.75f, true) {
        // The map is access-ordered, so this drops the least recently read or written entry once
        // it holds more than 50 diaries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Diary>?): Boolean {
            return size > 50
        }
    }

    private val diarySaveGeneration = AtomicLong(0)

    /**
     * OIDs of diaries deleted locally. They are kept out of the detail cache
     * and out of detail lookups.
     */
    private val _locallyDeletedDiaryOids = MutableStateFlow<Set<String>>(emptySet())
    val locallyDeletedDiaryOids: StateFlow<Set<String>> = _locallyDeletedDiaryOids.asStateFlow()

    private val _homeMomentStatusItems = MutableStateFlow<List<MomentStatusItem>>(emptyList())
    /**
     * Moment status items for Home, restored from the per-user
     * SharedPreferences cache on startup.
     */
    val homeMomentStatusItems: StateFlow<List<MomentStatusItem>> = _homeMomentStatusItems.asStateFlow()

    // ── Profile album cache ──────────────────────────────────────────────
    // In-memory + persistent (SharedPreferences) copy of the first album page,
    // restored on construction so it survives restarts.
    private val albumCachePrefs: SharedPreferences =
        appContext.getSharedPreferences("profile_album_cache", Context.MODE_PRIVATE)
    private val albumCacheGson = Gson()
    /**
     * This calls restoreAlbumPage() during construction, so albumCachePrefs and albumCacheGson
     * must stay declared above it.
     */
    private val _albumMemoryCache = MutableStateFlow<AlbumImagePage?>(restoreAlbumPage())
    private val albumFirstPageRefreshMutex = Mutex()
    private var albumFirstPageRefreshedAtMillis: Long = 0L

    private val diaryCacheWriteMutex = Mutex()
    private val ownDiaryPageMutex = Mutex()
    private val _ownDiaryPagination = MutableStateFlow(OwnDiaryPaginationState())

    // Separate OkHttpClient for direct uploads to signed COS URLs.
    private val cosUploadClient = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private val homeCachePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("home_moments_cache", Context.MODE_PRIVATE)
    }
    private val homeCacheGson = Gson()
    private val homeCacheWriteGeneration = AtomicLong(0L)
    private val lastHomeCacheOidKey = "last_home_status_items_oid"

    @Volatile
    private var collectionMembershipCache: Map<String, Pair<String, String>> = emptyMap()

    @Volatile
    private var collectionMembershipCacheAtMs: Long = 0L

    /**
     * flatMapLatest drops the previous user's query whenever the oid changes.
     */
    val allDiaries: Flow<List<Diary>> = userStore.userOid.flatMapLatest { userOid ->
        if (userOid == null) {
            // When signed out, this emits an empty list, which also empties diaryMemoryCache
            // through onEach.
            flowOf(emptyList<Diary>())
        } else {
            diaryDao.getDiariesForOwner(userOid)
        }
    }.onEach { diaryMemoryCache.value = it }

    val allMoments: Flow<List<Moment>> = momentDao.getAllMoments()

    val ownDiaryPagination: StateFlow<OwnDiaryPaginationState> = _ownDiaryPagination.asStateFlow()

    init {
        restoreLastHomeStatusItems()
        // Once the user is known: restore their cached Home items, drop other users'
        // diaries, and warm the diary memory cache. Failures are ignored.
        repositoryScope.launch {
            try {
                val userOid = userStore.userOid.filterNotNull().first()
                // A blank oid skips both the restore and the cleanup of foreign diaries.
                if (userOid.isNotBlank()) {
                    restoreHomeStatusItems(userOid)
                    diaryDao.clearForeignDiaries(userOid)
                }
                try {
                    // Taking the first emission runs onEach once, which fills diaryMemoryCache
                    // before any collector subscribes.
                    allDiaries.first()
                } catch (e: Exception) {
                    Unit
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun homeCacheKey(oid: String): String = "home_status_items_$oid"

    fun getCachedDiaries(): List<Diary> = diaryMemoryCache.value

    fun cacheDiaryForDetail(diary: Diary) {
        // Blank oids and locally deleted diaries are never put into the detail cache.
        if (
            diary.oid.isNotBlank() &&
            diary.oid !in _locallyDeletedDiaryOids.value
        ) {
            synchronized(detailDiaryMemoryCache) {
                detailDiaryMemoryCache[diary.oid] = diary
            }
        }
    }

    fun cacheDiariesForDetail(diaries: Iterable<Diary>) {
        // The whole batch is inserted under one lock, so readers see either none of it or all of
        // it.
        synchronized(detailDiaryMemoryCache) {
            diaries.forEach { diary ->
                if (
                    diary.oid.isNotBlank() &&
                    diary.oid !in _locallyDeletedDiaryOids.value
                ) {
                    detailDiaryMemoryCache[diary.oid] = diary
                }
            }
        }
    }

    fun getCachedDiaryForDetail(oid: String): Diary? {
        // This is checked before either cache, so a deleted diary is not returned even while the
        // main cache still lists it.
        if (oid in _locallyDeletedDiaryOids.value) return null
        diaryMemoryCache.value.firstOrNull { it.oid == oid }?.let { return it }
        // In an access-ordered map a get also reorders entries, so reads need the lock as well as
        // writes.
        synchronized(detailDiaryMemoryCache) {
            return detailDiaryMemoryCache[oid]
        }
    }

    fun getCachedAlbumImagePage(): AlbumImagePage? = _albumMemoryCache.value

    /**
     * Reads the persisted first album page. A page that fails to parse, holds
     * non-image entries, or is empty while claiming a non-zero total is
     * discarded.
     */
    private fun restoreAlbumPage(): AlbumImagePage? {
        return try {
            val raw = albumCachePrefs.getString("album_first_page", null)
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val page = albumCacheGson.fromJson(raw, AlbumImagePage::class.java)
                ?: return clearInvalidAlbumCache()
            // Gson fills fields by reflection, so a non-null Kotlin list can still arrive as null
            // or hold elements of another type. The shape is checked before the page is used.
            val images = page.images as? List<*> ?: return clearInvalidAlbumCache()
            if (!images.all { it is DiaryImage }) return clearInvalidAlbumCache()
            // A page with no images is only valid when the total is also zero. For example,
            // images=[] with total=0 is kept, but images=[] with total=12 is cleared.
            page.takeIf { images.isNotEmpty() || page.total == 0 } ?: clearInvalidAlbumCache()
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Log.w("DiaryRepository", "Discarding invalid profile album cache", e)
            clearInvalidAlbumCache()
        }
    }

    private fun clearInvalidAlbumCache(): AlbumImagePage? {
        albumCachePrefs.edit().remove("album_first_page").apply()
        return null
    }

    private fun persistAlbumPage(page: AlbumImagePage) {
        _albumMemoryCache.value = page
        albumCachePrefs.edit().putString("album_first_page", albumCacheGson.toJson(page)).apply()
    }

    private fun removeDiaryFromAlbumCache(diaryOid: String, imageOids: Set<String>) {
        val page = _albumMemoryCache.value ?: return
        val remaining = page.images.filter { image ->
            image.diaryOid != diaryOid && image.oid !in imageOids
        }
        val removedCount = page.images.size - remaining.size
        if (removedCount == 0) return
        // For example, a page of 30 images with total=100 and nextOffset=30 that loses 2 images
        // becomes total=98 and nextOffset=28, with more pages still available. Both values are
        // floored at zero.
        val total = (page.total - removedCount).coerceAtLeast(0)
        val nextOffset = (page.nextOffset - removedCount).coerceAtLeast(0)
        persistAlbumPage(page.copy(remaining, total, nextOffset, nextOffset < total))
        // Zeroing the timestamp marks the cached first page as never refreshed.
        albumFirstPageRefreshedAtMillis = 0L
    }

    private fun restoreLastHomeStatusItems() {
        homeCachePrefs.getString(lastHomeCacheOidKey, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { restoreHomeStatusItems(it) }
    }

    private fun restoreHomeStatusItems(oid: String) {
        // Restoring never overwrites items that are already present.
        if (_homeMomentStatusItems.value.isNotEmpty()) return
        try {
            val json = homeCachePrefs.getString(homeCacheKey(oid), null)
            if (json.isNullOrBlank()) return
            val type: Type = object : TypeToken<List<MomentStatusItem>>() {}.type
            val items: List<MomentStatusItem> =
                homeCacheGson.fromJson<List<MomentStatusItem>>(json, type) ?: emptyList()
            // Emptiness is checked again because this runs from both the constructor and the
            // IO-scope startup job, and items may have been set in between.
            if (items.isNotEmpty() && _homeMomentStatusItems.value.isEmpty()) {
                _homeMomentStatusItems.value = items
            }
        } catch (e: Exception) {
        }
    }

    private companion object {
        const val OWN_DIARY_PAGE_SIZE = 30
        const val REFILL_NETWORK_ATTEMPTS = 3
        const val REFILL_QUOTA_ERROR = 3
        const val REFILL_RETRY_DELAY_MS = 500L
        const val REFILL_SSE_FALLBACK_MS = 15000L
        const val REFILL_TOTAL_TIMEOUT_MS = 180000L
    }
}
