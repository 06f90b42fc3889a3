/*
 * Keeps the user's diaries, Home moment status items, the first profile album page and the default
 * audience in memory StateFlows, in the diary and moment DAOs and in two SharedPreferences files,
 * and fronts the diary, media, collection, draft, trash and moment endpoints with suspend methods
 * that return Result. Read paths call the API, check the envelope code and then the inner error
 * field, map DTOs to domain models, drop oids in the locally-deleted set and feed the detail
 * cache. Write paths change the memory list, the detail cache and the DAO only after the server
 * accepts the change. ownDiaryPageMutex serializes own-diary paging, and diaryCacheWriteMutex
 * guards list replacement; deleteDiary takes both in that order, then the album mutex. Two
 * generation counters let background work notice a newer save or a clearLocal, and clearLocal
 * empties the memory caches, the stored Home and album entries and both DAOs.
 */
package sg.weltevio.next.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.resolveBannerWidthDp
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.api.DiaryMediaApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.export.DiaryExporter
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.AdEventRequest
import sg.weltevio.next.data.model.AddDiariesToCollectionRequest
import sg.weltevio.next.data.model.ChangeDiaryStateRequestV2
import sg.weltevio.next.data.model.CreateDiaryRequestV2
import sg.weltevio.next.data.model.DeleteCloudDiaryDraftRequest
import sg.weltevio.next.data.model.DiaryAudienceDto
import sg.weltevio.next.data.model.DiaryImageUploadCompleteRequest
import sg.weltevio.next.data.model.DiaryImageUploadInitRequest
import sg.weltevio.next.data.model.DiaryImageUploadTargetDto
import sg.weltevio.next.data.model.DiaryInfoResponse
import sg.weltevio.next.data.model.DiaryPreferencesRequest
import sg.weltevio.next.data.model.DiaryTrashAccessRequest
import sg.weltevio.next.data.model.DiaryTrashRestoreRequest
import sg.weltevio.next.data.model.DiaryTrashUnlockRequest
import sg.weltevio.next.data.model.EditDiaryRequest
import sg.weltevio.next.data.model.MomentReadRequest
import sg.weltevio.next.data.model.MomentRefillQuota
import sg.weltevio.next.data.model.MomentRefillRequest
import sg.weltevio.next.data.model.MomentRefillResponse
import sg.weltevio.next.data.model.MomentRefillStatusRequest
import sg.weltevio.next.data.model.OwnDiaryPageRequest
import sg.weltevio.next.data.model.PullDiaryOwnerDto
import sg.weltevio.next.data.model.PullResponse
import sg.weltevio.next.data.model.RemoveDiariesFromCollectionRequest
import sg.weltevio.next.data.model.ReorderCollectionsRequest
import sg.weltevio.next.data.model.SaveCloudDiaryDraftRequest
import sg.weltevio.next.data.model.SaveDiaryCollectionRequest
import sg.weltevio.next.data.model.SetDiaryCollectionsRequest
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraftPage
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCalendarMonth
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.domain.model.DiaryTrashPage
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.LitHistoryItem
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.domain.model.MomentsData

// Diary repository: deleting a diary image remotely, clearing the local diary caches, looking up a
// diary by id, and loading the default audience and caching it in the home cache preferences.

/**
 * 数据层统一入口，负责合并本地缓存与远端接口。
 * - 写操作成功后同步更新本地缓存。
 * - 对外返回领域模型，隔离网络与持久化模型变更。
 */
class DiaryRepository(
    internal val appContext: Context,
    internal val api: DiaryApi,
    private val mediaApi: DiaryMediaApi,
    internal val diaryDao: DiaryDao,
    private val momentDao: MomentDao,
    internal val userStore: UserStore,
    internal val sseManager: SSEManager
) {
    /**
     * Repository-scoped coroutine scope for background work.
     * Uses SupervisorJob so a single child failure does not cancel others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Current own-diary list, read synchronously as a snapshot by many members. It is replaced,
     * never mutated, by allDiaries emissions, saveDiaries, paging, edits, pins, restores and
     * deletes, so every writer assigns a new list built from the old value.
     */
    internal val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    /**
     * Diaries handed over for detail navigation, looked up by oid when the
     * main diary cache does not hold them.
     */
    private val detailDiaryMemoryCache = object :
        LinkedHashMap<String, Diary>(16, 0.75f, true) {
        // The third constructor argument turns on access order, so both get and put move an entry
        // to the newest end and the eldest entry is the least recently used one. Because a plain
        // get also reorders the map, every access in this class, reads included, goes through
        // synchronized(detailDiaryMemoryCache).
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Diary>?): Boolean {
            // Caps the map at 50 entries: the check runs after each insertion, so the 51st
            // distinct oid pushes size to 51 and the least recently used entry is dropped.
            return size > 50
        }
    }

    /**
     * Stamps full saves: saveDiaries takes a new value and hands it to syncCollectionFields, while
     * deleteDiary and clearLocal advance it without saving anything, so any work holding an older
     * value is behind the current list.
     */
    internal val diarySaveGeneration = AtomicLong(0)

    /**
     * OIDs of diaries deleted locally. They are kept out of the detail cache
     * and out of detail lookups.
     */
    private val _locallyDeletedDiaryOids = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Grows only in deleteDiary, shrinks in restoreDiaryFromTrash and is reset by clearLocal. Most
     * server lists in this class are filtered against it before caching, so a diary deleted here
     * does not come back from a page the server produced before the deletion.
     */
    val locallyDeletedDiaryOids: StateFlow<Set<String>> = _locallyDeletedDiaryOids.asStateFlow()

    /**
     * Written by the first page of listMomentsV2, the publish callback in createDiary, moment
     * refill, markAllMomentsAsRead and the removal helpers; apart from the publish callback, each
     * of these also calls persistHomeStatusItems so the list can be restored after a restart.
     */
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
     * Seeded synchronously during construction. Property initializers run in declaration order, so
     * albumCachePrefs and albumCacheGson, declared just above, already exist when restoreAlbumPage
     * reads them.
     */
    private val _albumMemoryCache = MutableStateFlow<AlbumImagePage?>(restoreAlbumPage())
    /**
     * Held by listAlbumImages for its check-then-fetch of the first page and by deleteDiary while
     * it trims the album page, so a first-page fetch and a trim never interleave.
     */
    private val albumFirstPageRefreshMutex = Mutex()
    /**
     * Wall-clock time of the last successful first-page fetch. A value of 0 makes the next
     * listAlbumImages(offset = 0) call go to the server, which is why removeDiaryFromAlbumCache
     * and clearLocal reset it.
     */
    private var albumFirstPageRefreshedAtMillis: Long = 0L

    /**
     * Held by saveDiaries, by appending own-diary pages, by listMoments, listMomentsV2,
     * markAllMomentsAsRead and deleteDiary around their cache updates. A kotlinx Mutex is not
     * reentrant, so code already holding it must not call saveDiaries or any other method that
     * takes it.
     */
    private val diaryCacheWriteMutex = Mutex()
    /**
     * Keeps refresh and load-more from running at once, so each reads the pagination state the
     * previous call wrote. deleteDiary takes it before diaryCacheWriteMutex; fetchOwnDiaryPage
     * holding it and then entering saveDiaries uses the same order, so the two paths cannot wait
     * on each other.
     */
    private val ownDiaryPageMutex = Mutex()
    /**
     * Reset to a freshly constructed state by clearLocal; fetchOwnDiaryPage writes it after each
     * successful page and deleteDiary shifts its counts.
     */
    private val _ownDiaryPagination = MutableStateFlow(OwnDiaryPaginationState())

    // Separate OkHttpClient for direct uploads to signed COS URLs.
    internal val cosUploadClient = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Opened on first use, which is the restoreLastHomeStatusItems call in init. The same file
     * holds the last owner key, one status list per user and one default audience per user.
     */
    private val homeCachePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("home_moments_cache", Context.MODE_PRIVATE)
    }
    private val homeCacheGson = Gson()
    /**
     * Each persistHomeStatusItems call takes a fresh number before launching; the launched write
     * gives up if, once the user oid is known, a later persist or clearLocal has already advanced
     * the counter, so only the newest list is written.
     */
    private val homeCacheWriteGeneration = AtomicLong(0L)
    /**
     * Records whose list was written last, so restoreLastHomeStatusItems can show Home items at
     * startup before the user oid flow has produced a value.
     */
    private val lastHomeCacheOidKey = "last_home_status_items_oid"

    @Volatile
    private var collectionMembershipCache: Map<String, Pair<String, String>> = emptyMap()

    /**
     * Time the membership map was built; 0 means there is no usable map and forces the next load
     * to hit the server.
     */
    @Volatile
    private var collectionMembershipCacheAtMs: Long = 0L

    /**
     * flatMapLatest switches to the new owner's DAO flow whenever userOid changes and cancels the
     * previous one; a null user yields one empty list. onEach mirrors each emission into
     * diaryMemoryCache, but only while something collects this flow, such as the single first() in
     * init.
     */
    val allDiaries: Flow<List<Diary>> = userStore.userOid.flatMapLatest { userOid ->
        if (userOid == null) {
            flowOf(emptyList<Diary>())
        } else {
            diaryDao.getDiariesForOwner(userOid)
        }
    }.onEach { diaryMemoryCache.value = it }

    val allMoments: Flow<List<Moment>> = momentDao.getAllMoments()

    val ownDiaryPagination: StateFlow<OwnDiaryPaginationState> = _ownDiaryPagination.asStateFlow()

    /**
     * restoreLastHomeStatusItems runs synchronously on the constructing thread and reads
     * SharedPreferences, so Home can have items before any network call completes.
     */
    init {
        restoreLastHomeStatusItems()
        // Once the user is known: restore their cached Home items, drop other users'
        // diaries, and warm the diary memory cache. Failures are ignored.
        repositoryScope.launch {
            try {
                // Suspends until the first non-null user oid; if none ever arrives the job simply
                // waits inside repositoryScope.
                val userOid = userStore.userOid.filterNotNull().first()
                // A blank oid skips both the Home restore and the foreign-diary cleanup but still
                // warms the diary cache below.
                if (userOid.isNotBlank()) {
                    // Does nothing when items are already present, for example from the
                    // synchronous restore above.
                    restoreHomeStatusItems(userOid)
                    diaryDao.clearForeignDiaries(userOid)
                }
                try {
                    // Taking one value runs allDiaries' onEach once, loading the owner's DAO rows
                    // into diaryMemoryCache; the value itself is discarded and a failure leaves
                    // the cache empty.
                    allDiaries.first()
                } catch (e: Exception) {
                    Unit
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Example: oid "u1" gives "home_status_items_u1"; clearLocal removes stored lists by this
     * prefix.
     */
    private fun homeCacheKey(oid: String): String = "home_status_items_$oid"

    /**
     * Returns the current snapshot without touching the DAO; it is empty until allDiaries has
     * emitted or a save or page load has run.
     */
    fun getCachedDiaries(): List<Diary> = diaryMemoryCache.value

    /**
     * Blank oids and oids deleted in this session are ignored, so a stale copy from a list fetched
     * before the delete cannot be put back.
     */
    fun cacheDiaryForDetail(diary: Diary) {
        if (
            diary.oid.isNotBlank() &&
            diary.oid !in _locallyDeletedDiaryOids.value
        ) {
            synchronized(detailDiaryMemoryCache) {
                detailDiaryMemoryCache[diary.oid] = diary
            }
        }
    }

    /**
     * Holds the lock for the whole batch, so a concurrent reader sees the map either before or
     * after all of these puts.
     */
    fun cacheDiariesForDetail(diaries: Iterable<Diary>) {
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

    /**
     * Lookup order: the deleted set first, which returns null even if a copy is still cached, then
     * the own-diary list, then the LRU map; a hit in the map counts as an access and moves that
     * entry to the newest end.
     */
    fun getCachedDiaryForDetail(oid: String): Diary? {
        if (oid in _locallyDeletedDiaryOids.value) return null
        diaryMemoryCache.value.firstOrNull { it.oid == oid }?.let { return it }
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
            // Gson can leave a non-null Kotlin field null when the key is missing, so the cast
            // catches a null list, and the element check discards any entry that did not come back
            // as a DiaryImage.
            val images = page.images as? List<*> ?: return clearInvalidAlbumCache()
            if (!images.all { it is DiaryImage }) return clearInvalidAlbumCache()
            // Example: no images with total 0 is a valid empty album and is kept; no images with
            // total 5 is dropped and the stored key removed.
            page.takeIf { images.isNotEmpty() || page.total == 0 } ?: clearInvalidAlbumCache()
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            // Any parse or read failure is logged and the stored entry is removed, so a broken
            // entry is not parsed again on the next start.
            Log.w("DiaryRepository", "Discarding invalid profile album cache", e)
            clearInvalidAlbumCache()
        }
    }

    /**
     * Returns null so callers can write `?: return clearInvalidAlbumCache()`, removing the stored
     * page and yielding no page in one expression.
     */
    private fun clearInvalidAlbumCache(): AlbumImagePage? {
        albumCachePrefs.edit().remove("album_first_page").apply()
        return null
    }

    /**
     * Memory is updated first so readers see the page at once; apply() writes the JSON to disk
     * asynchronously.
     */
    private fun persistAlbumPage(page: AlbumImagePage) {
        _albumMemoryCache.value = page
        albumCachePrefs.edit().putString("album_first_page", albumCacheGson.toJson(page)).apply()
    }

    /**
     * Drops images that belong to the deleted diary or whose oid is in imageOids, then lowers
     * total and nextOffset by the number removed. Example: 30 images, total 100, nextOffset 30 and
     * 3 removed give 27 images, total 97, nextOffset 27, and 27 < 97 keeps hasMore true.
     */
    private fun removeDiaryFromAlbumCache(diaryOid: String, imageOids: Set<String>) {
        val page = _albumMemoryCache.value ?: return
        val remaining = page.images.filter { image ->
            image.diaryOid != diaryOid && image.oid !in imageOids
        }
        val removedCount = page.images.size - remaining.size
        // Nothing removed means nothing to store, and the refresh time is left as it was.
        if (removedCount == 0) return
        // coerceAtLeast keeps the counts at 0 when the server's numbers were already smaller than
        // the number of images removed.
        val total = (page.total - removedCount).coerceAtLeast(0)
        val nextOffset = (page.nextOffset - removedCount).coerceAtLeast(0)
        persistAlbumPage(page.copy(remaining, total, nextOffset, nextOffset < total))
        // Resetting the refresh time makes the next first-page request go to the server instead of
        // serving the trimmed page for up to 30 seconds.
        albumFirstPageRefreshedAtMillis = 0L
    }

    /**
     * Restores the list of whichever user was written last; a missing or blank stored oid leaves
     * Home empty.
     */
    private fun restoreLastHomeStatusItems() {
        homeCachePrefs.getString(lastHomeCacheOidKey, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { restoreHomeStatusItems(it) }
    }

    /**
     * Never overwrites a non-empty list, so a list that is already showing wins; the emptiness
     * check is repeated after parsing because the list may have been set while the JSON was being
     * read.
     */
    private fun restoreHomeStatusItems(oid: String) {
        if (_homeMomentStatusItems.value.isNotEmpty()) return
        try {
            val json = homeCachePrefs.getString(homeCacheKey(oid), null)
            if (json.isNullOrBlank()) return
            // A TypeToken is needed because List<MomentStatusItem> is erased at runtime and Gson
            // would otherwise not know the element type.
            val type: Type = object : TypeToken<List<MomentStatusItem>>() {}.type
            val items: List<MomentStatusItem> =
                homeCacheGson.fromJson<List<MomentStatusItem>>(json, type) ?: emptyList()
            if (items.isNotEmpty() && _homeMomentStatusItems.value.isEmpty()) {
                _homeMomentStatusItems.value = items
            }
        } catch (e: Exception) {
        }
    }

    /** 后台落盘 */
    private fun persistHomeStatusItems(items: List<MomentStatusItem>) {
        // The generation is taken before launching, so the order of calls, not the order in which
        // the launched jobs run, decides which list is newest.
        val gen = homeCacheWriteGeneration.incrementAndGet()
        repositoryScope.launch {
            try {
                // With no signed-in user, or a blank oid, nothing is written.
                val oid = userStore.userOid.first()?.takeIf { it.isNotBlank() } ?: return@launch
                // 已有更新的写入时放弃本次写入
                if (gen != homeCacheWriteGeneration.get()) return@launch
                // Both keys go in one edit, so the last-owner key and that owner's list are
                // applied together.
                homeCachePrefs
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
        // The detail map can hold other users' diaries from listDiary and calendar or collection
        // loads, so it is cleared whether or not anyone is signed in.
        synchronized(detailDiaryMemoryCache) { detailDiaryMemoryCache.clear() }
        val oid = userStore.userOid.first()?.takeIf { it.isNotBlank() } ?: return
        diaryDao.clearForeignDiaries(oid)
    }

    /**
     * Fetches one page of moments for a scene; only the "unread" scene is stored in the moment
     * DAO, other scenes are returned without caching.
     */
    suspend fun listMoments(
        offset: Int = 0,
        limit: Int = 20,
        scene: String = "unread"
    ): Result<List<Moment>> {
        try {
            val resp = api.listMoments(
                mapOf("offset" to offset, "limit" to limit, "scene" to scene)
            )
            // Two checks: the envelope code and the inner module error; either non-zero becomes a
            // failure carrying that level's message.
            if (resp.code != 0) return Result.failure(Exception(resp.msg))

            val module: MomentsData = resp.data
            if (module.error != 0) return Result.failure(Exception(module.msg))

            val rawList = module.data.moments
            val items = diaryCacheWriteMutex.withLock {
                // Filtering inside the lock means a deleteDiary waiting on the same lock runs
                // either before this filter or after the DAO write, never between them.
                val safeList = rawList.filterNot { it.diary_oid in _locallyDeletedDiaryOids.value }
                if (scene == "unread") {
                    // Offset 0 replaces the cached unread moments through
                    // replaceUnreadMomentsPreservingPull; later pages only insert, so paging never
                    // drops rows stored by earlier pages.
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
            e.rethrowIfCancellation()
            return Result.failure(e)
        }
    }

    /**
     * Loads Home status items; only the first page changes local state, later pages are just
     * filtered and returned.
     */
    suspend fun listMomentsV2(offset: Int = 0, limit: Int = 20): Result<List<MomentStatusItem>> {
        return try {
            val response = api.listMomentsV2(mapOf("offset" to offset, "limit" to limit))
            if (response.code != 0) return Result.failure(Exception(response.msg))
            val body = response.data
            if (body.error != 0) return Result.failure(Exception(body.msg))
            // Under the cache lock so the deleted-oid filter and the DAO and Home writes see the
            // same deleted set.
            diaryCacheWriteMutex.withLock {
                val filteredItems =
                    body.data.items.filterNot { it.diaryOid in _locallyDeletedDiaryOids.value }
                // Only the first page replaces the cached unread moments and the home status list
                if (offset == 0) {
                    // Flattens the moments of every status item into one list for the unread
                    // replacement.
                    momentDao.replaceUnreadMomentsPreservingPull(
                        filteredItems.flatMap { it.moments }
                    )
                    // Memory is updated before the background persist so Home shows the new list
                    // immediately.
                    _homeMomentStatusItems.value = filteredItems
                    persistHomeStatusItems(filteredItems)
                }
                Result.success(filteredItems)
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Passes lit history straight through; nothing is cached or filtered here.
     */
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun deleteLitHistory(historyOid: String): Result<Unit> {
        return try {
            val response = api.deleteLitHistory(mapOf("history_oid" to historyOid))
            // Success needs both the envelope code and the inner error at 0; the failure message
            // comes from whichever level failed first.
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                val msg = if (response.code != 0) response.msg else response.data.msg
                Result.failure(Exception(msg))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Refreshes the own-diary first page and keeps only success or the same exception, dropping
     * the OwnDiaryPageLoad payload.
     */
    suspend fun syncDiaries(): Result<Unit> {
        return refreshOwnDiaries().fold(
            onSuccess = {
                Result.success(Unit)
            },
            onFailure = { exception ->
                Result.failure(exception)
            }
        )
    }

    /**
     * Replaces the whole own-diary list in memory, the detail cache and the DAO, keeping
     * collection fields from existing copies when the incoming diary has none and
     * collectionFieldsComplete is false.
     */
    suspend fun saveDiaries(diaries: List<Diary>, collectionFieldsComplete: Boolean = false) {
        diaryCacheWriteMutex.withLock {
            // 不入库已本地删除的日记
            val incoming = diaries.filterNot { it.oid in _locallyDeletedDiaryOids.value }
            val memoryByOid = diaryMemoryCache.value.associateBy { it.oid }

            // 若内存为空，从 DAO 拉取同 OID
            val daoDiariesByOid = if (memoryByOid.isEmpty()) {
                // One DAO query per incoming diary, run inside the lock; this only happens when
                // the memory list is empty.
                incoming.mapNotNull { diaryDao.getDiaryByOid(it.oid) }.associateBy { it.oid }
            } else {
                emptyMap()
            }

            val existingByOid = memoryByOid + daoDiariesByOid
            val preserved = incoming.map { diary ->
                val existing = existingByOid[diary.oid]
                // Example: incoming d1 with blank collectionTitle while the existing d1 has title
                // "Trips" is stored with the existing collectionOid and title; with
                // collectionFieldsComplete true the blank is taken as the server's answer and
                // kept.
                if (!collectionFieldsComplete && existing != null &&
                    diary.collectionTitle.isNullOrBlank() &&
                    !existing.collectionTitle.isNullOrBlank()
                ) {
                    diary.copy(
                        collectionOid = existing.collectionOid,
                        collectionTitle = existing.collectionTitle
                    )
                } else {
                    diary
                }
            }
            // The generation is taken before the list is published, so the background job below
            // receives the value belonging to exactly this list.
            val generation = diarySaveGeneration.incrementAndGet()
            diaryMemoryCache.value = preserved
            cacheDiariesForDetail(preserved)
            diaryDao.clearAndInsert(preserved)
            // When fields may be incomplete and some diary still lacks a title, a background job
            // gets this save's generation and list; launching means it runs on repositoryScope
            // without holding this lock.
            if (!collectionFieldsComplete && preserved.any { it.collectionTitle.isNullOrBlank() }) {
                repositoryScope.launch {
                    syncCollectionFields(generation, this@DiaryRepository, preserved)
                }
            }
        }
    }

    /** 保存首页日记。若内存条目多于首页且全部属于 [ownerOid]（或所有者为空），
     *  则保留首页之外的已加载条目，同 OID 时以首页条目为准。 */
    suspend fun saveUserInfoDiaries(ownerOid: String, firstPage: List<Diary>) {
        // The memory snapshot is read outside the cache lock; saveDiaries takes the lock only for
        // the final save.
        val inMemory = diaryMemoryCache.value

        // Example: memory holds 45 diaries all owned by "A" and the first page has 30 for "A": the
        // 30 are saved followed by the memory diaries whose oids are not among them. If any memory
        // diary has a different non-blank owner, only the first page is saved.
        val safeInput = if (
            inMemory.isNotEmpty() &&
            inMemory.size > firstPage.size &&
            inMemory.none { diary ->
                diary.ownerOid.isNotBlank() && diary.ownerOid != ownerOid
            }
        ) {
            val freshOids = firstPage.map { it.oid }.toSet()
            val preservedExtras = inMemory.filter { it.oid !in freshOids }
            firstPage + preservedExtras
        } else {
            firstPage
        }
        saveDiaries(safeInput)
    }

    /**
     * 判断服务端首页数据与已载入的分页状态是否不一致，需要重新刷新。
     *
     * @param serverTotal  服务端返回的总数。
     * @param serverFirstPage  服务端返回的首页日记列表。
     */
    fun shouldRefreshOwnDiaryPagination(
        serverTotal: Int,
        serverFirstPage: List<Diary>
    ): Boolean {
        // Decides whether a first page just received from the server no longer matches the paging
        // state, using only the pagination StateFlow.
        val state = _ownDiaryPagination.value
        // 1. 状态未初始化：本地从无到有，必须刷新
        if (!state.initialized) {
            return true
        }
        // 2. 总数发生变更：新增或删除条目
        val knownTotal = state.total
        // A null known total skips this check and falls through to the oid comparison.
        if (knownTotal != null && knownTotal != serverTotal) {
            return true
        }
        // 3. 条目已修改：取当前载入的首批条目与服务端同条目比较
        val firstPageOids = state.firstPageOids
        if (firstPageOids.isEmpty()) {
            // 首批无条目，无法判断更改
            return false
        }
        // Example: known first oids [a, b, c] and a server page [a, b, c, d] compare [a, b, c] and
        // need no refresh; a page starting [x, a, b] differs. A server page shorter than the known
        // list yields fewer oids and so always differs.
        val serverFirstOids = serverFirstPage.take(firstPageOids.size).map { it.oid }
        return serverFirstOids != firstPageOids
    }

    /**
     * 从服务端重新拉取 own 日记首页。
     *
     * @param preserveLoadedPages 为 true 时保留已载入的分页内容
     */
    suspend fun refreshOwnDiaries(preserveLoadedPages: Boolean = false): Result<OwnDiaryPageLoad> {
        // withOwnDiaryPageTimeout encloses the lock acquisition as well as the fetch, so time
        // spent waiting for a running load-more counts inside it.
        return withOwnDiaryPageTimeout {
            ownDiaryPageMutex.withLock {
                fetchOwnDiaryPage(
                    refresh = true,
                    preserveLoadedPages = preserveLoadedPages
                )
            }
        }
    }

    /**
     * 接着已载入的 own 日记拉下一页。
     */
    suspend fun loadMoreOwnDiaries(): Result<OwnDiaryPageLoad> {
        // Continues from the stored cursor or offset and merges into the loaded list instead of
        // replacing it.
        return withOwnDiaryPageTimeout {
            ownDiaryPageMutex.withLock {
                fetchOwnDiaryPage(refresh = false, preserveLoadedPages = true)
            }
        }
    }

    /**
     * Fetches one page of the signed-in user's own diaries, merges it into the caches and
     * records the outcome together with the stage that was reached.
     */
    private suspend fun fetchOwnDiaryPage(
        refresh: Boolean,
        preserveLoadedPages: Boolean
    ): Result<OwnDiaryPageLoad> {
        // nanoTime is used only for durations reported by recordOwnDiaryPageStage.
        val startedAt = System.nanoTime()
        // result and stage are variables so the finally block records how far the call got; they
        // start as a network failure.
        var result = "failure"
        var stage = "network"
        val metadata = mutableMapOf(
            "source" to if (refresh) "refresh" else "append"
        )

        return try {
            val currentState = _ownDiaryPagination.value
            // A refresh always asks in cursor mode with no cursor at offset 0; an append follows
            // the mode, cursor and offset the last response left in the state.
            val usesCursor = if (refresh) true else currentState.usesCursor
            val cursor = if (refresh) null else currentState.nextCursor
            val offset = if (refresh) 0 else currentState.nextOffset
            // Page size 30; the same number is the fallback hasMore threshold below.
            val request = OwnDiaryPageRequest(offset, 30, cursorMode = usesCursor, cursor = cursor)
            metadata["control"] = "offset_${request.offset}"
            recordOwnDiaryPageStage("network", "started", startedAt, metadata)
            val response = api.listDiaryMePage(request)
            stage = "network"
            recordOwnDiaryPageStage("network", "completed", startedAt, metadata)
            // Failures after the network call return early; finally still records them with result
            // "failure" and stage "network".
            if (response.code != 0) {
                return Result.failure<OwnDiaryPageLoad>(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure<OwnDiaryPageLoad>(Exception(data.msg))
            }

            // If validateOwnDiaryCursor throws OwnDiaryCursorException, the catch below records
            // "invalid_cursor" with stage "cursor".
            stage = "cursor"
            validateOwnDiaryCursor(request.cursor, data.nextCursor, data.hasMore)
            stage = "decode"
            val page = data.diaries.map { it.toDomain() }
                .filterNot { it.oid in _locallyDeletedDiaryOids.value }
            // Counts raw server rows, before the deleted-oid filter, so the offset moves past rows
            // that were dropped locally as well.
            val returned = data.diaries.size
            val firstPageSignature = refresh
            // On refresh the previous set is empty, so every row of the page counts as added.
            val previousOids = if (firstPageSignature) emptySet() else diaryMemoryCache.value.map { it.oid }.toSet()
            val added = page.count { it.oid !in previousOids }
            // When the server omits hasMore a full page is taken to mean more: 30 rows gives true,
            // 12 gives false.
            val hasMore = data.hasMore ?: (returned >= 30)
            metadata["control"] =
                "offset_${request.offset}.rows_$returned.added_$added.more_$hasMore"
            // Example: an append at nextOffset 30 that returns 30 rows moves it to 60; a refresh
            // sets it to the row count.
            val nextOffset = if (refresh) returned else currentState.nextOffset + returned
            stage = "cache"
            if (refresh) {
                val previous = diaryMemoryCache.value
                // A refresh replaces the list unless preserveLoadedPages is set and more diaries
                // are loaded than the page holds; then the page goes first, older rows not in it
                // follow, and the result is cut to data.total. Example: 60 loaded, a 30-row page
                // and total 58 keep 58.
                val merged = when {
                    !preserveLoadedPages || previous.size <= page.size -> page
                    else -> (page + previous)
                        .filterNot { it.oid in _locallyDeletedDiaryOids.value }
                        .distinctBy { it.oid }
                        .let { diaries -> data.total?.let { diaries.take(it) } ?: diaries }
                }
                // collectionFieldsComplete = true stores blank collection fields as the server
                // sent them and starts no background collection sync.
                saveDiaries(merged, collectionFieldsComplete = true)
            } else if (page.isNotEmpty()) {
                // Appending takes the cache lock itself; saveDiaries is not used here because it
                // would replace the list and the DAO contents.
                diaryCacheWriteMutex.withLock {
                    val safePage = page.filterNot { it.oid in _locallyDeletedDiaryOids.value }
                    // distinctBy keeps the first occurrence, so a diary already in memory keeps
                    // its loaded copy in the list while the page's copy is still inserted into the
                    // DAO.
                    val merged = (diaryMemoryCache.value + safePage)
                        .distinctBy { it.oid }
                    diaryMemoryCache.value = merged
                    cacheDiariesForDetail(safePage)
                    diaryDao.insertDiaries(safePage)
                }
            }

            // A response that reports hasMore means the server paginates by cursor
            _ownDiaryPagination.value = OwnDiaryPaginationState(
                true,
                data.hasMore != null,
                data.nextCursor,
                nextOffset,
                hasMore,
                data.total ?: currentState.total,
                if (refresh) page.map { it.oid } else currentState.firstPageOids
            )
            // Set just before returning, so finally records "success" with stage "cache".
            result = "success"
            Result.success(
                OwnDiaryPageLoad(
                    page,
                    added,
                    hasMore,
                    data.total ?: currentState.total
                )
            )
        } catch (error: TimeoutCancellationException) {
            result = "timeout"
            throw error
        } catch (error: CancellationException) {
            result = "cancelled"
            throw error
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            if (error is OwnDiaryCursorException) result = "invalid_cursor"
            Result.failure<OwnDiaryPageLoad>(error)
        } finally {
            // Runs on every exit, including early returns, with the last stage reached.
            recordOwnDiaryPageStage(stage, result, startedAt, metadata)
        }
    }

    /**
     * Wrapped in runCatching so a diagnostics failure never affects paging; if the application
     * context is not a NextApplication nothing is recorded. Example: 1_500_000_000 ns elapsed is
     * reported as "1500".
     */
    private fun recordOwnDiaryPageStage(
        stage: String,
        result: String,
        startedAtNs: Long,
        metadata: Map<String, String> = emptyMap()
    ) {
        runCatching {
            (appContext.applicationContext as? NextApplication)
                ?.feedbackDiagnosticsStore
                ?.record(
                    category = "action",
                    name = "own_diary_page",
                    result = result,
                    metadata = metadata + mapOf(
                        "phase" to stage,
                        "duration_ms" to ((System.nanoTime() - startedAtNs) / 1_000_000L).toString()
                    )
                )
        }
    }

    /**
     * Clearing the timestamp to 0 makes the next loadCollectionMembershipMap call go to the
     * server.
     */
    private fun invalidateCollectionMembershipCache() {
        collectionMembershipCache = emptyMap()
        collectionMembershipCacheAtMs = 0L
    }

    /**
     * Fills collection title and oid only for diaries whose title is blank; a diary found in no
     * collection is returned unchanged. A failed lookup leaves the whole list unchanged, while
     * cancellation is rethrown.
     */
    internal suspend fun withCollectionFields(diaries: List<Diary>): List<Diary> {
        if (diaries.isEmpty()) return diaries
        val needs = diaries.any { it.collectionTitle.isNullOrBlank() }
        if (!needs) return diaries
        val map = try {
            loadCollectionMembershipMap()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
        if (map.isEmpty()) return diaries
        return diaries.map { d ->
            if (!d.collectionTitle.isNullOrBlank()) return@map d
            val mapped = map[d.oid] ?: return@map d
            d.copy(
                collectionTitle = mapped.first,
                collectionOid = mapped.second
            )
        }
    }

    // Maps diary oid to (collection title, collection oid); cached for one minute.
    private suspend fun loadCollectionMembershipMap(): Map<String, Pair<String, String>> {
        val now = System.currentTimeMillis()
        // Example: a map built at time 10_000 is served at 69_999 and rebuilt at 70_000.
        if (collectionMembershipCacheAtMs > 0L && now - collectionMembershipCacheAtMs < 60_000L) {
            return collectionMembershipCache
        }
        // A failed collection list returns empty without touching the cache, so the next call
        // tries again.
        val collectionsPage = listDiaryCollections().getOrNull() ?: return emptyMap()
        if (collectionsPage.collections.isEmpty()) {
            // No collections at all is cached as an empty map for the usual minute.
            collectionMembershipCache = emptyMap()
            collectionMembershipCacheAtMs = now
            return emptyMap()
        }
        // coroutineScope waits for every detail request to finish before the map is built; the
        // requests run concurrently, one per collection, and each also fills the detail cache
        // through diaryCollectionDetail.
        val fresh = coroutineScope {
            val members = collectionsPage.collections.map { col ->
                async {
                    // A failed collection is left out.
                    runCatching {
                        col.oid to diaryCollectionDetail(col.oid)
                    }.getOrNull()
                }
            }.mapNotNull { deferred ->
                deferred.await()?.let { (colOid, res) ->
                    res.getOrNull()?.let { colOid to it }
                }
            }
            val out = mutableMapOf<String, Pair<String, String>>()
            // A diary listed in several collections ends up mapped to the last one in list order,
            // because later writes overwrite earlier ones.
            for ((collectionOid, detail) in members) {
                detail.diaries.forEach { dm ->
                    if (dm.oid.isNotBlank()) {
                        out[dm.oid] = detail.title to collectionOid
                    }
                }
            }
            out
        }
        collectionMembershipCache = fresh
        collectionMembershipCacheAtMs = now
        return fresh
    }

    suspend fun listAlbumImages(
        offset: Int = 0,
        limit: Int = 30,
        forceRefresh: Boolean = false
    ): Result<AlbumImagePage> {
        // Only the first page goes through the memory cache and the mutex; later offsets always
        // hit the server and are not stored.
        if (offset != 0) return fetchAlbumImages(offset = offset, limit = limit)
        return albumFirstPageRefreshMutex.withLock {
            val cached = _albumMemoryCache.value
            val shouldRefresh =
                forceRefresh || cached == null || System.currentTimeMillis() - albumFirstPageRefreshedAtMillis >= 30_000L
            // cached is non-null here whenever the cache is used, because a null cache forces
            // shouldRefresh.
            if (!shouldRefresh) Result.success(cached) else fetchAlbumImages(offset = offset, limit = limit)
        }
    }

    private suspend fun fetchAlbumImages(offset: Int, limit: Int): Result<AlbumImagePage> {
        return try {
            val resp = api.listAlbumImages(mapOf("offset" to offset, "limit" to limit))
            if (resp.code != 0) return Result.failure(Exception(resp.msg))
            val body = resp.data
            if (body.error != 0) return Result.failure(Exception(body.msg))
            val deleted = _locallyDeletedDiaryOids.value
            val images = body.images
                .map { it.toDomain() }
                .filter { !it.path.isNullOrBlank() && it.diaryOid !in deleted }
            val page = AlbumImagePage(
                images = images,
                total = body.total,
                nextOffset = body.offset + body.images.size,
                hasMore = body.hasMore
            )
            // Only the first page is stored and resets the 30-second freshness window.
            if (offset == 0) {
                persistAlbumPage(page)
                albumFirstPageRefreshedAtMillis = System.currentTimeMillis()
            }
            Result.success(page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    // List diary of a user
    suspend fun listDiary(
        userOid: String,
        offset: Int
    ): Result<List<Diary>>{
        // Lists another user's diaries in pages of 20; results go to the detail cache only, never
        // to the own-diary list or the DAO.
        return try {
            val response = api.listDiary(
                mapOf(
                    "target_user_oid" to userOid,
                    "offset" to offset,
                    "limit" to 20
                )
            )
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    val diaries = data.diaries
                        .map { it.toDomain() }
                        .filterNot { it.oid in _locallyDeletedDiaryOids.value }
                    cacheDiariesForDetail(diaries)
                    Result.success(diaries)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun searchDiaryMe(
        keyword: String,
        offset: Int = 0,
        limit: Int = 20,
        unclassifiedOnly: Boolean = false
    ): Result<List<Diary>> {
        return try {
            val response = api.searchDiaryMe(
                mapOf(
                    "keyword" to keyword,
                    "offset" to offset,
                    "limit" to limit,
                    "unclassified_only" to unclassifiedOnly
                )
            )
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    // Collection fields are filled before the deleted filter, which may list all
                    // collections and their details when the one-minute membership map is stale.
                    val diaries = withCollectionFields(data.diaries.map { it.toDomain() })
                        .filterNot { it.oid in _locallyDeletedDiaryOids.value }
                    cacheDiariesForDetail(diaries)
                    Result.success(diaries)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun createDiary(
        content: String,
        audience: DiaryAudience = DiaryAudience.allOpen(),
        imageOids: List<String> = emptyList(),
        genderFilter: GenderFilter = GenderFilter.NONE,
        draftOid: String? = null,
        draftRevision: Int? = null,
        draftClientId: String? = null,
        collectionOids: List<String> = emptyList(),
        expectedOwnerOid: String? = null
    ): Result<Diary> {
        return try {
            // Computed before any request: with an expectedOwnerOid that has no token, error()
            // throws, the catch below turns it into a failure and nothing is sent.
            val authToken = draftAccountAuthorization(expectedOwnerOid)
            val response = api.createDiaryV2(
                CreateDiaryRequestV2(
                    content,
                    allowEcho = audience.allowEcho,
                    allowPull = audience.allowPull,
                    visibleOnProfile = audience.visibleOnProfile,
                    visibleToFriends = audience.visibleToFriends,
                    visibleToStrangers = audience.visibleToStrangers,
                    genderFilter = genderFilter.apiValue,
                    imageOids = imageOids.ifEmpty { null },
                    draftOid = draftOid,
                    draftRevision = draftRevision,
                    draftClientId = draftClientId,
                    collectionOids = collectionOids.ifEmpty { null }
                ),
                authToken
            )

            if (response.code == 0) {
                val data = response.data
                // Error 0 with no diary becomes an IOException; a non-zero error, like a non-zero
                // envelope code, becomes DiaryPublicationRejectedException with the server
                // message.
                if (data.error == 0 && data.diary != null) {
                    val responseDiary = data.diary.toDomain()
                    // Fill in the expected owner when the server returns a blank one
                    val diary = if (expectedOwnerOid != null && responseDiary.ownerOid.isBlank()) {
                        responseDiary.copy(ownerOid = expectedOwnerOid)
                    } else {
                        responseDiary
                    }
                    // Hands the published diary, the expected owner and four callbacks to
                    // enqueuePublishedDiaryCache: one loading the user oid, one saving through
                    // saveDiary, one updating memory and one logging a failure.
                    enqueuePublishedDiaryCache(
                        repositoryScope,
                        diary,
                        expectedOwnerOid,
                        { loadUserOid(this@DiaryRepository) },
                        { published -> saveDiary(this@DiaryRepository, published) },
                        { published ->
                            val currentDiaries = diaryMemoryCache.value
                                .filter { it.oid != published.oid }
                            // Puts the published diary first and drops any older copy with the
                            // same oid.
                            diaryMemoryCache.value = listOf(published) + currentDiaries
                            // Only echo-enabled diaries get a Home status item; it starts in
                            // "reviewing" with the first 20 characters of the trimmed content and
                            // createdAt in seconds (5_000 ms becomes 5), replacing any item for
                            // the same diary.
                            if (audience.allowEcho) {
                                _homeMomentStatusItems.value =
                                    listOf(
                                        MomentStatusItem(
                                            published.oid,
                                            published.content.trim().take(20),
                                            published.createdAt.time / 1000,
                                            "reviewing",
                                            0,
                                            emptyList(),
                                            "系统正在寻找同频中"
                                        )
                                    ) + _homeMomentStatusItems.value.filterNot {
                                        it.diaryOid == published.oid
                                    }
                            }
                        },
                        { failure ->
                            Log.w("DiaryRepository", "Published diary cache write failed", failure)
                        }
                    )
                    Result.success(diary)
                } else {
                    Result.failure(
                        if (data.error != 0) {
                            DiaryPublicationRejectedException(data.msg)
                        } else {
                            IOException("发布返回缺少动态信息，请先核对已发布列表。")
                        }
                    )
                }
            } else {
                Result.failure(DiaryPublicationRejectedException(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Edit a diary's content and optionally update its image attachments.
     */
    suspend fun editDiary(
        diaryOid: String,
        content: String,
        imageOids: List<String> = emptyList()
    ): Result<Diary> {
        // Edits content and images on the server, then patches the cached copy with the returned
        // diary.
        return try {
            val response = api.editDiary(
                EditDiaryRequest(
                    diaryOid = diaryOid,
                    content = content,
                    imageOids = imageOids
                )
            )
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            // Error 0 without a diary is also a failure, reported with data.msg.
            if (data.error != 0 || data.diary == null) {
                return Result.failure(Exception(data.msg))
            }

            val apiDiary = data.diary
            var domainDiary = apiDiary.toDomain()
            // Keep the known owner when the response leaves it blank
            val existingDiary = diaryDao.getDiaryByOid(diaryOid)
                ?: diaryMemoryCache.value.find { it.oid == diaryOid }
            if (existingDiary != null) {
                domainDiary = domainDiary.copy(
                    ownerOid = domainDiary.ownerOid.ifBlank { existingDiary.ownerOid },
                    ownerName = domainDiary.ownerName.ifBlank { existingDiary.ownerName }
                )
            }
            // Only replaces an entry already in memory; an edited diary that is not loaded is not
            // added to the list.
            diaryMemoryCache.value = diaryMemoryCache.value.map { diary ->
                if (diary.oid == diaryOid) domainDiary else diary
            }
            // Written to the DAO even when the diary was absent from memory.
            diaryDao.insertDiary(domainDiary)
            Result.success(domainDiary)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * List diary collections, optionally for the given owner.
     */
    suspend fun listDiaryCollections(
        ownerOid: String? = null
    ): Result<DiaryCollectionPage> {
        return try {
            // A null owner sends an empty map.
            val body = ownerOid?.let { mapOf("owner_oid" to it) } ?: emptyMap()

            val response = api.listDiaryCollections(body)
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure(Exception(data.msg))
            }

            // A null collections field becomes an empty list.
            val collections = (data.collections ?: emptyList()).map { it.toDomain() }
            Result.success(
                DiaryCollectionPage(
                    collections = collections,
                    count = data.count,
                    limit = data.limit,
                    isPro = data.isPro,
                    canCreate = data.canCreate,
                    canUseCustomCover = data.canUseCustomCover
                )
            )
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Fetch a diary collection's detail and cache its diaries.
     */
    suspend fun diaryCollectionDetail(collectionOid: String): Result<DiaryCollection> {
        return try {
            val response = api.diaryCollectionDetail(
                mapOf("collection_oid" to collectionOid)
            )
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0 || data.collection == null) {
                return Result.failure(Exception(data.msg))
            }

            // The collection's diaries also go to the detail cache, which
            // loadCollectionMembershipMap relies on as a side effect.
            val collection = data.collection.toDomain()
            cacheDiariesForDetail(collection.diaries)
            Result.success(collection)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Fetch one month of diary calendar state.
     */
    suspend fun diaryCalendar(
        year: Int,
        month: Int,
        selectedDay: Int? = null,
        timezone: String = java.util.TimeZone.getDefault().id
    ): Result<DiaryCalendarMonth> {
        return try {
            val body = mutableMapOf<String, Any>(
                "year" to year,
                "month" to month,
                "timezone" to timezone
            )
            // The offset is measured at midnight on the first of the month in that zone;
            // calendar.clear() zeroes the time fields, and month - 1 converts the 1-based month to
            // Calendar's 0-based one, e.g. 3 becomes index 2.
            val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(timezone))
            calendar.clear()
            calendar.set(year, month - 1, 1)
            // getOffset returns milliseconds, so dividing by 60000 turns 28_800_000 into 480
            // minutes; it includes any daylight saving offset in force on that day.
            val timezoneOffsetMinutes =
                java.util.TimeZone.getTimeZone(timezone).getOffset(calendar.timeInMillis) / 60000
            body["timezone_offset_minutes"] = timezoneOffsetMinutes
            // The day is sent only when the caller selected one.
            if (selectedDay != null) {
                body["day"] = selectedDay
            }

            val response = api.diaryCalendar(body)
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure(Exception(data.msg))
            }

            val domainCalendar = data.toDomain()
            cacheDiariesForDetail(domainCalendar.diaries)
            Result.success(domainCalendar)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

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
            if (response.code == 0) {
                // Success needs error 0 and a collection in the response; no local diary or
                // membership state is changed here.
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
            e.rethrowIfCancellation()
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
            // Only the server call; local diaries and the membership map are not touched here.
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
                    // Only the first collection is recorded locally; an empty list stores null for
                    // both oid and title whatever collectionTitle was passed.
                    val collectionOid = collectionOids.firstOrNull()
                    val title = if (collectionOid == null) null else collectionTitle
                    updateLocalDiaryCollection(diaryOid, collectionOid, title)
                    // Dropping the membership map makes withCollectionFields fetch fresh
                    // membership next time.
                    invalidateCollectionMembershipCache()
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

    // 同步更新内存缓存和本地数据库中日记的合集归属；本地找不到该日记时不做任何事
    private suspend fun updateLocalDiaryCollection(
        diaryOid: String,
        collectionOid: String?,
        collectionTitle: String?,
    ) {
        // The DAO is consulted before memory; a diary found only in memory is still written to the
        // DAO.
        val current = diaryDao.getDiaryByOid(diaryOid)
            ?: diaryMemoryCache.value.firstOrNull { it.oid == diaryOid }
            ?: return
        val updated = current.copy(collectionOid = collectionOid, collectionTitle = collectionTitle)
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
                val collection = response.data.takeIf { it.error == 0 }?.collection?.toDomain()
                if (collection != null) {
                    // Each listed diary is updated one at a time with the collection oid and title
                    // from the response, not from the request.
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /** 从合集中移除日记，并清除本地仍指向该合集的日记归属。 */
    suspend fun removeDiariesFromCollection(
        collectionOid: String,
        diaryOids: List<String>,
    ): Result<DiaryCollection> = try {
        val response = api.removeDiariesFromCollection(
            RemoveDiariesFromCollectionRequest(
                collectionOid = collectionOid,
                diaryOids = diaryOids,
            ),
        )
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else {
            val data = response.data
            val collection = data.collection
            if (data.error != 0 || collection == null) {
                Result.failure(Exception(data.msg))
            } else {
                diaryOids.forEach { diaryOid ->
                    val localDiary = diaryDao.getDiaryByOid(diaryOid)
                        ?: diaryMemoryCache.value.firstOrNull { it.oid == diaryOid }
                    // Only diaries whose local copy still points at this collection are cleared,
                    // so a diary already recorded under another collection keeps that membership.
                    if (localDiary?.collectionOid == collectionOid) {
                        updateLocalDiaryCollection(diaryOid = diaryOid, collectionOid = null, collectionTitle = null)
                    }
                }
                invalidateCollectionMembershipCache()
                Result.success(collection.toDomain())
            }
        }
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        Result.failure(error)
    }

    /** 生成草稿所属账号的授权值；未指定账号时返回 null。 */
    private suspend fun draftAccountAuthorization(expectedOwnerOid: String?): String? {
        // No expected owner means no explicit authorization value is passed.
        if (expectedOwnerOid == null) return null
        // error() throws IllegalStateException; every caller runs this inside try, so it surfaces
        // as a failed Result.
        val token = userStore.authTokenForOwner(expectedOwnerOid)
            ?: error("账号已切换或登录已失效，草稿仍保存在本机")
        // Example: a stored token abc is sent as "token abc".
        return "token $token"
    }

    suspend fun listCloudDrafts(expectedOwnerOid: String? = null): Result<CloudDiaryDraftPage> = try {
        val response = api.listCloudDrafts(
            accountAuthorization = draftAccountAuthorization(expectedOwnerOid),
        )
        if (response.code != 0) Result.failure(Exception(response.msg)) else {
            val data = response.data
            if (data.error != 0) Result.failure(Exception(data.msg)) else Result.success(
                CloudDiaryDraftPage(
                    drafts = data.drafts.map { it.toDomain() },
                    count = data.count,
                    limit = data.limit,
                    canSync = data.canSync,
                ),
            )
        }
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        Result.failure(error)
    }

    suspend fun saveCloudDraft(
        draftOid: String?,
        clientId: String,
        content: String,
        images: List<DiaryImage>,
        audience: DiaryAudience,
        genderFilter: GenderFilter,
        expectedRevision: Int?,
        expectedOwnerOid: String? = null,
    ): Result<CloudDiaryDraft> = try {
        val response = api.saveCloudDraft(
            request = SaveCloudDiaryDraftRequest(
                draftOid = draftOid,
                clientId = clientId,
                content = content,
                imageOids = images.map { it.oid }.takeIf { it.isNotEmpty() },
                allowEcho = audience.allowEcho,
                allowPull = audience.allowPull,
                visibleOnProfile = audience.visibleOnProfile,
                visibleToFriends = audience.visibleToFriends,
                visibleToStrangers = audience.visibleToStrangers,
                genderFilter = genderFilter.apiValue,
                expectedRevision = expectedRevision,
            ),
            accountAuthorization = draftAccountAuthorization(expectedOwnerOid),
        )
        if (response.code != 0) Result.failure(Exception(response.msg)) else {
            val data = response.data
            val draft = data.draft
            if (data.error != 0 || draft == null) Result.failure(Exception(data.msg)) else Result.success(draft.toDomain())
        }
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        Result.failure(error)
    }

    suspend fun deleteCloudDraft(draftOid: String, expectedOwnerOid: String): Result<Unit> {
        return try {
            val response = api.deleteCloudDraft(
                DeleteCloudDiaryDraftRequest(draftOid),
                draftAccountAuthorization(expectedOwnerOid)
            )
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else {
                val data = response.data
                // Inner error 4 is reported as success just like 0; any other error becomes a
                // failure.
                if (data.error == 0 || data.error == 4) Result.success(Unit) else Result.failure(Exception(data.msg))
            }
        } catch (e: Exception) {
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
                // A success also needs a non-blank access token, which the later trash calls take.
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
                if (data.error == 0 && restored != null) {
                    // Removed from the deleted set first, so later server pages and detail lookups
                    // include this diary again.
                    _locallyDeletedDiaryOids.update { it - restored.oid }
                    // Dropping any entry with the same oid before appending keeps one copy per
                    // oid. The list is then sorted newest update (edit, else creation) first, with
                    // ties going to the lower oid, e.g. an edit at 9 before one at 5.
                    diaryMemoryCache.value =
                        (diaryMemoryCache.value.filterNot { it.oid == restored.oid } + restored)
                            .sortedWith(
                                compareByDescending<Diary> { it.editedAt ?: it.createdAt }
                                    .thenBy { it.oid }
                            )
                    // Also stored in the DAO, so the restored diary survives a restart.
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

    /**
     * Three steps: init returns an image record and a signed upload target, the bytes go to that
     * target, then complete returns the final image; an exception in any step ends the call as a
     * failure.
     */
    suspend fun uploadDiaryImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String? = null,
        width: Int? = null,
        height: Int? = null,
        pos: Int? = null,
        onProgress: (Float) -> Unit,
        expectedOwnerOid: String? = null
    ): Result<DiaryImage> {
        return try {
            val authToken = draftAccountAuthorization(expectedOwnerOid)
            // A missing MIME type is sent as "image/jpeg" to both the init request and the upload.
            val resolvedMimeType = mimeType ?: "image/jpeg"
            val initResp = mediaApi.initDiaryImageUpload(
                DiaryImageUploadInitRequest(
                    fileName = fileName,
                    mimeType = resolvedMimeType,
                    size = bytes.size,
                    w = width,
                    h = height,
                    pos = pos
                ),
                accountAuthorization = authToken
            )
            if (initResp.code != 0) return Result.failure(Exception(initResp.msg))
            val initData = initResp.data
            if (initData.error != 0) return Result.failure(Exception(initData.msg))
            // Init with error 0 but no image or no upload target is still a failure.
            val initializedImage = initData.image ?: return Result.failure(Exception("图片上传初始化失败"))
            val upload = initData.upload ?: return Result.failure(Exception("缺少图片上传链接"))

            // If the upload throws, the catch turns it into a failure and complete is never
            // called.
            uploadSignedDiaryImage(
                target = upload,
                bytes = bytes,
                mimeType = resolvedMimeType,
                onProgress = onProgress
            )

            val completeResp = mediaApi.completeDiaryImageUpload(
                DiaryImageUploadCompleteRequest(imageOid = initializedImage.oid),
                accountAuthorization = authToken
            )
            if (completeResp.code != 0) return Result.failure(Exception(completeResp.msg))
            val data = completeResp.data
            if (data.error != 0 || data.image == null) return Result.failure(Exception(data.msg))
            Result.success(data.image.toDomain())
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * 从当前服务下载草稿图片的原图字节，只接受本服务地址，并限制大小。
     */
    suspend fun downloadDraftImage(image: DiaryImage, expectedOwnerOid: String?): ByteArray = withContext(Dispatchers.IO) {
        val authToken = draftAccountAuthorization(expectedOwnerOid)
        val rawUrl = image.path?.takeIf { it.isNotBlank() }
            ?: throw IOException("图片没有可恢复的地址，请重新选择原图")
        val url = NetworkModule.resolveMediaUrl(rawUrl)
        val source = URI(url)
        val trusted = listOf(NetworkModule.FILE_BASE_URL, NetworkModule.BASE_URL).map(::URI).any { service ->
            service.scheme == source.scheme && service.host == source.host && service.port == source.port
        }
        if (!trusted) throw IOException("图片地址不属于当前服务，请重新选择原图")

        val request = Request.Builder()
            .url(url)
            .apply {
                // The Authorization header is set only when an expected owner was given.
                if (authToken != null) header("Authorization", authToken)
            }
            .build()
        // Redirects are not followed so the token never leaves the trusted host.
        cosUploadClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) {
                    throw IOException("原图片暂时无法取回（${response.code}），草稿已保留，请重试或重新选择原图")
                }
                val body = response.body ?: throw IOException("原图片为空")
                // contentLength() is -1 when the length is unknown, which passes this check; the
                // loop below enforces the limit on the bytes actually read.
                if (body.contentLength() > MAX_DRAFT_IMAGE_BYTES) {
                    throw IOException("原图片超过本机存档大小限制")
                }
                body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // Checked before writing, so the buffer never exceeds 41_943_040 bytes:
                        // with 41_940_000 buffered, a 16_384-byte read would reach 41_956_384 and
                        // throws.
                        if (output.size().toLong() + read > MAX_DRAFT_IMAGE_BYTES) {
                            throw IOException("原图片超过本机存档大小限制")
                        }
                        output.write(buffer, 0, read)
                    }
                    val result = output.toByteArray()
                    // A successful response with no bytes is also an error.
                    if (result.isEmpty()) throw IOException("原图片为空")
                    result
                }
            }
    }

    /**
     * Moves to the IO dispatcher and delegates to the four-argument uploadSignedDiaryImage, which
     * takes its parameters in a different order.
     */
    private suspend fun uploadSignedDiaryImage(
        target: DiaryImageUploadTargetDto,
        bytes: ByteArray,
        mimeType: String,
        onProgress: (Float) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        uploadSignedDiaryImage(mimeType, bytes, onProgress, target)
    }

    suspend fun deleteDiaryImage(imageOid: String): Result<Unit> = try {
        val response = mediaApi.deleteDiaryImage(mapOf("image_oid" to imageOid))
        if (response.code == 0) {
            // The response data is read as an untyped map; a missing or non-numeric error counts
            // as 0, i.e. success. The album cache is not changed here.
            val map = response.data as? Map<*, *>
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
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun clearLocal() {
        // Advancing the generation marks any running background collection sync as belonging to an
        // older save.
        diarySaveGeneration.incrementAndGet()
        diaryMemoryCache.value = emptyList()
        synchronized(detailDiaryMemoryCache) {
            detailDiaryMemoryCache.clear()
        }
        _homeMomentStatusItems.value = emptyList()
        // Advanced before the keys are removed, so persist jobs that have not yet reached their
        // generation check drop their write.
        homeCacheWriteGeneration.incrementAndGet()
        val editor = homeCachePrefs.edit()
        // Drop the last home cache owner and all cached home status items.
        homeCachePrefs.all.keys
            .filter { it == lastHomeCacheOidKey || it.startsWith("home_status_items_") }
            .forEach { editor.remove(it) }
        editor.apply()
        _albumMemoryCache.value = null
        albumFirstPageRefreshedAtMillis = 0L
        _ownDiaryPagination.value = OwnDiaryPaginationState()
        _locallyDeletedDiaryOids.value = emptySet()
        albumCachePrefs.edit().remove(ALBUM_FIRST_PAGE_CACHE_KEY).apply()
        // The DAO clears run last and are the only suspending steps; memory is already empty while
        // they run.
        diaryDao.clearAll()
        momentDao.clearAll()
    }

    /**
     * Memory and the detail map are checked before the DAO; a DAO hit is added to the detail cache
     * for the next lookup.
     */
    suspend fun getDiaryByOid(oid: String): Diary? {
        if (oid in _locallyDeletedDiaryOids.value) return null
        getCachedDiaryForDetail(oid)?.let { return it }
        val diary = diaryDao.getDiaryByOid(oid) ?: return null
        cacheDiaryForDetail(diary)
        return diary
    }

    fun cachedDefaultAudience(): DiaryAudience? {
        // Uses the synchronously cached user, so it returns null until a user is cached; an
        // unreadable stored value also returns null.
        val oid = userStore.cachedUser?.oid ?: return null
        val json = homeCachePrefs.getString("default_audience_$oid", null) ?: return null
        return runCatching {
            homeCacheGson.fromJson(json, DiaryAudienceDto::class.java).toDomain()
        }.getOrNull()
    }

    suspend fun loadDefaultAudience(expectedOwner: String? = null): Result<DiaryAudience?> = try {
        // checkNotNull and check throw IllegalStateException with the given message, which the
        // catch turns into a failure.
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
        // Non-Pro accounts get null and lose their stored audience; a Pro account without a stored
        // audience is treated as all-open.
        val audience = if (response.data.isPro) {
            response.data.audience ?: DiaryAudienceDto.from(DiaryAudience.allOpen())
        } else {
            null
        }
        val editor = homeCachePrefs.edit()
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

    suspend fun saveDefaultAudience(audience: DiaryAudience, expectedOwner: String? = null): Result<Unit> =
        try {
            // The account is checked three times, before the token is read, after it is read and
            // after the response, and the audience is cached only when all three match.
            val owner = userStore.userOid.first() ?: error("请先登录")
            if (expectedOwner != null && owner != expectedOwner) error("账号已切换，请重新设置")
            val dto = DiaryAudienceDto.from(audience)
            val token = "token ${userStore.authToken.first() ?: error("请先登录")}"
            if (userStore.userOid.first() != owner) error("账号已切换，请重新设置")
            val resp = api.saveDiaryPreferences(
                DiaryPreferencesRequest(dto),
                token,
            )
            if (userStore.userOid.first() != owner) error("账号已切换，请重试")
            if (resp.code != 0) error(resp.msg)
            if (resp.data.error != 0) error(resp.data.msg)
            homeCachePrefs
                .edit()
                .putString("default_audience_$owner", homeCacheGson.toJson(dto))
                .apply()
            Result.success(Unit)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }

    /**
     * 拉取当前用户的「未分组」日记，每页 30 条。
     */
    suspend fun listUnclassifiedDiaries(offset: Int): Result<List<Diary>> = try {
        val owner = userStore.userOid.first() ?: error("请先登录")
        val resp = api.listDiaryMePage(
            OwnDiaryPageRequest(offset, 30, true, false)
        )
        if (userStore.userOid.first() != owner) error("账号已切换，请重试")
        if (resp.code != 0) error(resp.msg)
        if (resp.data.error != 0) error(resp.data.msg)
        Result.success(resp.data.diaries.map { it.toDomain() })
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * 应用新的合集顺序。传入重排后的合集 oid 列表。
     */
    suspend fun reorderCollections(oids: List<String>): Result<Unit> = try {
        // Only the server order changes; no local state is updated.
        val resp = api.reorderCollections(ReorderCollectionsRequest(oids))
        if (resp.code != 0) error(resp.msg)
        if (resp.data.error != 0) error(resp.data.msg)
        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * A new exporter on each call, sharing this repository's context, API and user store.
     */
    fun diaryExporter(): DiaryExporter = DiaryExporter(appContext, api, userStore)

    // 清除提醒：通知 API 全部已读，并清理本地缓存。
    suspend fun markAllMomentsAsRead(): Result<Int> {
        return try {
            val ownerUserOid = userStore.userOid.first()
                ?: throw IllegalStateException("请先登录")
            val response = api.readAllMoments()
            // If the account changed while the request was in flight, the local caches are left
            // untouched.
            if (userStore.userOid.first() != ownerUserOid) {
                throw IllegalStateException("账号已切换，请重试")
            }
            if (response.code != 0) throw IllegalStateException(response.msg)
            if (response.data.error != 0) throw IllegalStateException(response.data.msg)
            diaryCacheWriteMutex.withLock {
                // Under the cache lock, non-pull moments are cleared and matched items dropped
                // from Home, then the filtered list is persisted.
                momentDao.clearNonPullMoments()
                val next = _homeMomentStatusItems.value.filterNot { it.isMatched() }
                _homeMomentStatusItems.value = next
                persistHomeStatusItems(next)
            }
            // Reload Home from the server after clearing reminders.
            listMomentsV2()
            // Returns the server's updated count even if the Home reload failed, since that result
            // is ignored.
            Result.success(response.data.updatedCount)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Reports one moment as read; no local state changes.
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
        // Generated once per call and sent with every retry of the start request.
        val clientRequestId = UUID.randomUUID().toString()
        return try {
            // 180_000 ms, three minutes, covers starting, polling and storing the new moments.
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

    // Starts a moment refill, polls its status until it ends, and stores the new moments.
    private suspend fun performMomentRefill(diaryOid: String, clientRequestId: String): MomentRefillOutcome = coroutineScope {
        // Unlimited capacity means the collector never suspends when sending a signal.
        val statusNotifications = Channel<String>(capacity = Channel.UNLIMITED)
        // A child of coroutineScope; it must be cancelled in finally or coroutineScope would wait
        // for it indefinitely.
        val changeCollector = launch {
            collectRefillSignals(this@DiaryRepository, statusNotifications)
        }
        try {
            val refillResponse = retryMomentRefillNetwork {
                api.refillMoments(MomentRefillRequest(diaryOid, clientRequestId))
            }
            if (refillResponse.code != 0) {
                throw IOException(refillResponse.msg)
            }
            // Error 3 throws MomentRefillQuotaExceededException and other non-zero errors throw
            // IOException; the start response must also carry a pack oid.
            var refill = refillResponse.data.validateRefillBusinessResponse()
            val packOid = refill.packOid
                ?: throw IOException("续杯任务创建成功，但缺少任务编号")

            // Fetched right away, so an already finished task skips the wait loop.
            refill = fetchMomentRefillStatus(packOid)

            // 未到终态时，收到通知或等待 15 秒后重新查询任务状态。
            while (!refill.isTerminal) {
                // Waits for whichever comes first, a signal or 15 seconds, then queries once;
                // several queued signals cause that many back-to-back queries.
                select<Unit> {
                    statusNotifications.onReceive {
                        refill = fetchMomentRefillStatus(packOid)
                    }
                    onTimeout(15_000) {
                        refill = fetchMomentRefillStatus(packOid)
                    }
                }
            }

            when (refill.status) {
                "succeeded" -> {
                    // The outcome reports every distinct moment, while only those not already in
                    // the DAO are stored and added to Home.
                    val moments = refill.moments.orEmpty().distinctBy { it.oid }
                    val existingOids = momentDao.getAllMoments().first()
                        .mapTo(mutableSetOf()) { it.oid }
                    // add() returns false for an oid already in the set, so this keeps new moments
                    // only and also drops duplicates within the batch.
                    val newMoments = moments.filter { existingOids.add(it.oid) }
                    if (newMoments.isNotEmpty()) {
                        momentDao.insertMoments(newMoments)
                        appendMomentsToHomeStatus(diaryOid, newMoments)
                    }
                    MomentRefillOutcome(
                        status = "succeeded",
                        moments = moments,
                        quota = refill.quota,
                    )
                }

                "empty" -> MomentRefillOutcome(
                    status = "empty",
                    moments = emptyList(),
                    quota = refill.quota,
                )

                else -> throw IOException(
                    refill.errorMessage?.takeIf { it.isNotBlank() }
                        ?: refill.msg.takeIf { it.isNotBlank() }
                        ?: "续杯失败，请稍后重试"
                )
            }
        } finally {
            // Runs on success, failure and timeout alike, stopping the signal collector and
            // closing the channel.
            changeCollector.cancel()
            statusNotifications.close()
        }
    }

    /**
     * Both the envelope code and the business error are checked; the retry covers only network
     * IOExceptions.
     */
    internal suspend fun fetchMomentRefillStatus(packOid: String): MomentRefillResponse {
        val response = retryMomentRefillNetwork {
            api.refillMomentsStatus(MomentRefillStatusRequest(packOid))
        }
        if (response.code != 0) throw IOException(response.msg)
        return response.data.validateRefillBusinessResponse()
    }

    // Up to three attempts on IOException, waiting 500 ms, then 1000 ms between them.
    private suspend fun <T> retryMomentRefillNetwork(block: suspend () -> T): T {
        // Only IOException is retried; any other exception leaves at once, and after the third
        // IOException that same exception is thrown.
        var last: IOException? = null
        for (attempt in 0..2) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                last = e
                if (attempt < 2) {
                    delay((500L * (attempt + 1)))
                }
            }
        }
        // The loop ends only after three IOExceptions, so last is set whenever this line is
        // reached.
        throw last ?: IOException("网络连接失败")
    }

    private fun MomentRefillResponse.validateRefillBusinessResponse(): MomentRefillResponse {
        // Error 3 carries the quota in the exception; a blank message falls back to the default
        // text.
        if (error == 3) {
            throw MomentRefillQuotaExceededException(
                quota,
                msg.ifBlank { "续杯额度不足" },
            )
        }
        if (error != 0) {
            throw IOException(msg.ifBlank { "续杯失败，请稍后重试" })
        }
        return this
    }

    /**
     * Merges refill moments into the Home item for that diary and marks it "matched" with
     * echoCount set to the merged size.
     */
    private fun appendMomentsToHomeStatus(diaryOid: String, additions: List<Moment>) {
        val current = _homeMomentStatusItems.value
        val nextStatus = current.map { statusItem ->
            if (statusItem.diaryOid != diaryOid) return@map statusItem
            val merged = mergeMomentsByOid(statusItem.moments, additions)
            statusItem.copy(
                status = "matched",
                echoCount = merged.size,
                moments = merged,
            )
        }
        // Nothing is stored when no item matched the diary.
        if (nextStatus != current) {
            _homeMomentStatusItems.value = nextStatus
            persistHomeStatusItems(nextStatus)
        }
    }

    /**
     * 删除单条时刻时，需要同步更新：
     * 1) moments 表本身
     * 2) _homeMomentStatusItems 缓存中的相关动态列表
     */
    suspend fun deleteMomentLocally(oid: String) {
        momentDao.deleteMomentByOid(oid)
        removeMomentsFromHomeStatusItems(setOf(oid))
    }

    /**
     * Drops the given moment oids from every Home item; echoCount and status are left as they
     * were.
     */
    private fun removeMomentsFromHomeStatusItems(removedMomentOids: Set<String>) {
        if (removedMomentOids.isEmpty()) return
        val current = _homeMomentStatusItems.value
        val nextStatus = current.map { statusItem ->
            val filtered = statusItem.moments.filterNot { removedMomentOids.contains(it.oid) }
            if (filtered.size == statusItem.moments.size) {
                statusItem
            } else {
                statusItem.copy(moments = filtered)
            }
        }
        // Stored only when some item actually lost a moment.
        if (nextStatus != current) {
            _homeMomentStatusItems.value = nextStatus
            persistHomeStatusItems(nextStatus)
        }
    }

    /**
     * 从首页状态中移除该 diary_oid 对应的条目。
     */
    fun removeHomeStatusItem(diaryOid: String) {
        // Not suspending, so deleteDiary can call it while holding both mutexes; the disk write
        // runs on repositoryScope.
        val current = _homeMomentStatusItems.value
        val next = current.filterNot { it.diaryOid == diaryOid }
        if (next.size != current.size) {
            _homeMomentStatusItems.value = next
        }
        // 无论是否命中缓存，都把移除结果落盘。
        persistHomeStatusItems(next)
    }

    /**
     * 清空本地该主人的时刻快照。
     */
    suspend fun deleteMomentsByOwnerOid(ownerOid: String) {
        momentDao.deleteMomentsByOwnerOid(ownerOid = ownerOid)
    }

    /**
     * 同步点赞/取消点赞状态到本地时刻快照。
     */
    suspend fun updateMomentLikeStatus(
        momentOid: String,
        liked: Boolean,
    ) {
        momentDao.updateLikeStatusByMomentOid(
            momentOid = momentOid,
            liked = liked,
        )
    }

    suspend fun deleteDiary(diaryOid: String): Result<Unit> {
        return try {
            // Read before the request so the diary's image oids are still known after the caches
            // are cleared.
            val cachedDiary = getCachedDiaryForDetail(diaryOid) ?: diaryDao.getDiaryByOid(diaryOid)
            val requestData = mapOf("diary_oid" to diaryOid)
            val response = api.deleteDiary(requestData)
            if (response.code == 0) {
                val dataMap = response.data as? Map<*, *>
                val errorResp = (dataMap?.get("error") as? Number)?.toInt() ?: 0
                if (errorResp == 0) {
                    // Same lock order as the paging path: ownDiaryPageMutex, then
                    // diaryCacheWriteMutex, then the album mutex inside.
                    ownDiaryPageMutex.withLock {
                    diaryCacheWriteMutex.withLock {
                        // Record the OID as locally deleted before clearing the caches.
                        _locallyDeletedDiaryOids.update { it + diaryOid }
                        // Any running background collection sync now belongs to an older save.
                        diarySaveGeneration.incrementAndGet()
                        diaryMemoryCache.value = diaryMemoryCache.value.filterNot { it.oid == diaryOid }
                        synchronized(detailDiaryMemoryCache) {
                            detailDiaryMemoryCache.remove(diaryOid)
                        }
                        removeHomeStatusItem(diaryOid)
                        albumFirstPageRefreshMutex.withLock {
                            // Removes album images by diary oid and, when the diary was cached, by
                            // its image oids.
                            removeDiaryFromAlbumCache(diaryOid, cachedDiary?.images?.mapTo(LinkedHashSet()) { it.oid }.orEmpty())
                        }
                        _ownDiaryPagination.update { state ->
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
                        // The DAO row and the diary's moments are removed last, still under both
                        // locks.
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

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
                // The data is read as an untyped map; a missing or non-numeric error counts as
                // success.
                val data = response.data as? Map<*, *>
                val respError = (data?.get("error") as? Number)?.toInt() ?: 0
                if (respError == 0) {
                    // Only a diary stored in the DAO is updated; one found only in memory keeps
                    // its old audience locally.
                    val existing = diaryDao.getDiaryByOid(diaryOid)
                    if (existing != null) {
                        // Keep isPinned only while the diary still has an audience
                        val preservedPin = if (audience.isAllClosed) false else existing.isPinned
                        val updated = existing.copy(
                            visibility = if (audience.isAllClosed) "private" else "public",
                            isPinned = preservedPin,
                            audience = audience,
                            genderFilter = genderFilter ?: existing.genderFilter
                        )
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
            e.rethrowIfCancellation()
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
                    // Updates the DAO row and re-sorts the memory list; nothing changes locally if
                    // the DAO has no row.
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
            e.rethrowIfCancellation()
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /** Update local pin status in memory cache and database */
    private suspend fun updateLocalPinStatus(diaryOid: String, isPinned: Boolean) {
        // Only the DAO row is consulted, so a diary held only in memory is not updated.
        val existing = diaryDao.getDiaryByOid(diaryOid) ?: return
        val updated = existing.copy(isPinned = isPinned)
        diaryMemoryCache.value = diaryMemoryCache.value.map { diary ->
            if (diary.oid == diaryOid) updated else diary
        }.sortedWith(compareByDescending<Diary> { it.isPinned }.thenByDescending { it.createdAt })
        diaryDao.insertDiary(updated)
    }

    // ── Diary info ──────────────────────────────────────────

    suspend fun getDiaryInfo(diaryOid: String): Result<DiaryInfo> {
        return try {
            val resp = api.diaryInfo(mapOf("diary_oid" to diaryOid))
            if (resp.code != 0) return Result.failure(Exception(resp.msg))
            // Hard cast; a different type throws ClassCastException, which the catch turns into a
            // failure.
            val data = resp.data as DiaryInfoResponse
            if (data.error != 0 || data.diary == null) {
                return Result.failure(Exception(data.msg))
            }
            // Collection fields are filled first, which may list collections when the membership
            // map is stale.
            val diary = withCollectionFields(listOf(data.diary.toDomain())).first()
            cacheDiaryForDetail(diary)
            val likes = data.likes?.map { it.toDomain() } ?: emptyList()
            val comments = data.comments?.map { it.toDomain() } ?: emptyList()
            // Update in-memory cache with the fresh diary
            diaryMemoryCache.value = diaryMemoryCache.value.map { if (it.oid == diaryOid) diary else it }
            // Persist locally:
            // - Own diary: full upsert
            // - Other diary: merge into the existing row, only if one is stored
            val userOid = userStore.userOid.first().orEmpty()
            // A blank owner never counts as own, so such a diary is only merged into an existing
            // row.
            val isOwnDiary = diary.ownerOid.isNotBlank() && diary.ownerOid == userOid
            if (isOwnDiary) {
                diaryDao.insertDiary(diary)
            } else {
                val existingDiary = diaryDao.getDiaryByOid(diaryOid)
                if (existingDiary != null) {
                    // Keeps the stored row's owner and creation data and overwrites the fields
                    // below; collection fields from the server win only when non-null.
                    diaryDao.insertDiary(
                        existingDiary.copy(
                            content = diary.content,
                            visibility = diary.visibility,
                            editedAt = diary.editedAt,
                            liked = diary.liked,
                            likeCount = diary.likeCount,
                            commentCount = diary.commentCount,
                            isPinned = diary.isPinned,
                            images = diary.images,
                            audience = diary.audience,
                            genderFilter = diary.genderFilter,
                            collectionOid = diary.collectionOid ?: existingDiary.collectionOid,
                            collectionTitle = diary.collectionTitle ?: existingDiary.collectionTitle
                        )
                    )
                }
            }
            // Moments referring to this diary get the fresh liked flag.
            momentDao.updateLikeStatusByDiaryOid(diaryOid, diary.liked)
            Result.success(DiaryInfo(diary = diary, likes = likes, comments = comments))
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    // ── Pull (request new moments from server) ──────────────

    suspend fun pull(): Result<List<Moment>> {
        return try {
            // A new request id is generated on every call.
            val req = mapOf("client_request_id" to UUID.randomUUID().toString())
            val response = api.pull(req)
            if (response.code != 0) return Result.failure(Exception(response.msg))

            val data = response.data as PullResponse
            if (data.error != 0) {
                // Error 3 becomes PullQuotaExceededException so callers can tell an exhausted
                // quota from other errors; a blank message gets the default text.
                if (data.error == 3) {
                    val quotaMessage = data.msg.ifBlank { "拉一拉次数已用完" }
                    return Result.failure(PullQuotaExceededException(quotaMessage))
                }
                return Result.failure(Exception(data.msg))
            }

            val moments = data.items.map { it.toMoment() }

            // Ads are preloaded, and awaited, before the moments are stored.
            preloadMomentFeedAds(moments, priority = 2_000)

            // Save to local DB
            if (moments.isNotEmpty()) {
                momentDao.insertMoments(moments)
            }
            Result.success(moments)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Log.e("DiaryRepository", "pull request failed", e)
            Result.failure(e)
        }
    }

    suspend fun pullRead(itemOid: String): Result<Unit> {
        return try {
            val response = api.pullRead(mapOf("item_oid" to itemOid))
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(if (response.code != 0) response.msg else response.data.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun pullLike(itemOid: String): Result<PullDiaryOwnerDto?> {
        return try {
            val response = api.pullLike(mapOf("item_oid" to itemOid))
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else if (response.data.error != 0) {
                Result.failure(Exception(response.data.msg))
            } else {
                // A like consumes the item, so the moment with that oid is removed from the DAO
                // and Home; the returned owner may be null.
                deleteMomentLocally(itemOid)
                Result.success(response.data.diaryOwner)
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun reportAdEvent(
            requestId: String,
            event: String,
            failureCode: String? = null,
            failureMessage: String? = null,
            payload: Map<String, Any> = emptyMap(),
    ): Result<Unit> {
        return try {
            val response =
                    api.reportAdEvent(
                            AdEventRequest(
                                    requestId = requestId,
                                    event = event,
                                    failureCode = failureCode,
                                    failureMessage = failureMessage,
                                    payload = payload
                            )
                    )
            // Success requires both levels at 0; the message comes from whichever level failed.
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(if (response.code != 0) response.msg else response.data.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun preloadMomentFeedAdsSequential(
            moments: List<Moment>,
            priority: Int = 100,
            intervalMs: Long = 400L,
    ) {
        // One moment at a time, waiting intervalMs after each one including the last; 0 or less
        // means no wait.
        for (m in moments) {
            preloadMomentFeedAds(listOf(m), priority)
            if (intervalMs > 0) delay(intervalMs)
        }
    }

    suspend fun preloadMomentFeedAds(moments: List<Moment>, priority: Int = 0) {
        // Keeps moments whose ad should show and has both a code id and a request id, one per
        // request id.
        val ads =
                moments
                        .filter {
                            val ad = it.ad ?: return@filter false
                            ad.shouldShow &&
                                    !ad.codeId.isNullOrBlank() &&
                                    !ad.requestId.isNullOrBlank()
                        }
                        .distinctBy { it.ad?.requestId }
        if (ads.isEmpty()) return

        // Pro users get no feed ads.
        val cached = userStore.cachedUser
        // The cached user is checked first, then the first value of the user flow.
        val isPro = cached?.isPro == true || userStore.user.first()?.isPro == true
        if (isPro) return

        // Density is at least 1. Example: 1080 px at density 3 is 360 dp, giving a feed width of
        // 324 dp; a 600 px screen at density 3 gives 164, raised to the 200 dp floor.
        val density = appContext.resources.displayMetrics.density.coerceAtLeast(1f)
        val screenW = appContext.resources.displayMetrics.widthPixels / density
        val widthDp = (screenW - 36f).coerceAtLeast(200f)
        val bannerWidthDp = resolveBannerWidthDp(screenW)

        // preloadFeedAds runs on the main dispatcher, without re-dispatching when already there.
        withContext(Dispatchers.Main.immediate) {
            // Receives both the banner width from resolveBannerWidthDp and the feed width computed
            // above.
            preloadFeedAds(ads, this@DiaryRepository, bannerWidthDp, widthDp, priority)
        }
    }

    private companion object {
        const val OWN_DIARY_PAGE_SIZE = 30
        const val REFILL_NETWORK_ATTEMPTS = 3
        const val REFILL_QUOTA_ERROR = 3
        const val REFILL_RETRY_DELAY_MS = 500L
        const val REFILL_SSE_FALLBACK_MS = 15000L
        const val REFILL_TOTAL_TIMEOUT_MS = 180000L

        /**
         * 40 MiB, i.e. 41_943_040 bytes, the limit downloadDraftImage enforces both on the
         * declared length and on the bytes read.
         */
        const val MAX_DRAFT_IMAGE_BYTES = 40L * 1024 * 1024
    }
}
