package sg.weltevio.next.data.repository

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.domain.model.Diary

class DiaryRepository(
    private val appContext: Context,
    private val api: DiaryApi
) {
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())
    private val albumPageMemoryCache = MutableStateFlow<AlbumImagePage?>(null)
    private val albumFirstPageRefreshMutex = Mutex()
    private var albumFirstPageRefreshedAtMillis = 0L

    private fun recordOwnDiaryPageStage(
        stage: String,
        result: String,
        startedAtNs: Long,
        metadata: Map<String, String> = emptyMap()
    ) {
        // Diagnostics never throw into callers, and nothing is recorded unless the app context is
        // NextApplication.
        runCatching {
            (appContext.applicationContext as? NextApplication)
                ?.feedbackDiagnosticsStore
                ?.record(
                    category = "action",
                    operation = "own_diary_page",
                    result = result,
                    metadata = metadata + mapOf(
                        "phase" to stage,
                        "duration_ms" to ((System.nanoTime() - startedAtNs) / 1_000_000L).toString()
                    )
                )
        }
    }

    @Volatile
    private var collectionMembershipCache: Map<String, Pair<String, String>> = emptyMap()

    @Volatile
    private var collectionMembershipCacheAtMs = 0L

    private fun invalidateCollectionMembershipCache() {
        collectionMembershipCache = emptyMap()
        collectionMembershipCacheAtMs = 0L
    }

    private suspend fun withCollectionFields(diaries: List<Diary>): List<Diary> {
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
        // A zero timestamp marks the cache invalid; otherwise it is reused for under 60 seconds.
        if (collectionMembershipCacheAtMs > 0L && now - collectionMembershipCacheAtMs < 60_000L) {
            return collectionMembershipCache
        }
        // A failed collection list is not cached, so the next call retries.
        val collectionsPage = listDiaryCollections().getOrNull() ?: return emptyMap()
        if (collectionsPage.collections.isEmpty()) {
            collectionMembershipCache = emptyMap()
            collectionMembershipCacheAtMs = now
            return emptyMap()
        }
        val fresh = coroutineScope {
            val members = collectionsPage.collections.map { col ->
                async {
                    // A failed collection is left out, and only page 1 of each collection's
                    // diaries is read.
                    runCatching {
                        col.oid to listDiaryCollectionDetail(col.oid, page = 1)
                    }.getOrNull()
                }
            }.mapNotNull { deferred ->
                deferred.await()?.let { (colOid, res) ->
                    res.getOrNull()?.let { colOid to it }
                }
            }
            val out = mutableMapOf<String, Pair<String, String>>()
            for ((collectionOid, detail) in members) {
                detail.diaries.forEach { dm ->
                    if (dm.diaryOid.isNotBlank()) {
                        // A diary in several collections maps to the last one in list order.
                        out[dm.diaryOid] = detail.title to collectionOid
                    }
                }
            }
            out
        }
        // A partial map is still cached for the full minute.
        collectionMembershipCache = fresh
        collectionMembershipCacheAtMs = now
        return fresh
    }

    suspend fun listAlbumImages(
        offset: Int = 0,
        limit: Int = 30,
        forceRefresh: Boolean = false
    ): Result<AlbumImagePage> {
        // Only the first page is cached and serialized; later pages always hit the network.
        if (offset != 0) return fetchAlbumImages(offset = offset, limit = limit)
        // Concurrent first-page requests queue here, so only one of them checks and refreshes at a
        // time.
        return albumFirstPageRefreshMutex.withLock {
            val cached = albumPageMemoryCache.value
            val shouldRefresh =
                forceRefresh || cached == null || System.currentTimeMillis() - albumFirstPageRefreshedAtMillis >= 30_000L
            if (!shouldRefresh) Result.success(cached) else fetchAlbumImages(offset = offset, limit = limit)
        }
    }

    private suspend fun fetchAlbumImages(offset: Int, limit: Int): Result<AlbumImagePage> {
        return try {
            val resp = api.listAlbumImages(mapOf("offset" to offset, "limit" to limit))
            if (resp.code != 0) return Result.failure(Exception(resp.msg))
            val body = resp.data
            if (body.error != 0) return Result.failure(Exception(body.msg))
            val deleted = locallyDeletedDiaryOidsFlow.value
            val images = body.images
                .map { it.toDomain() }
                .filter { !it.path.isNullOrBlank() && it.diaryOid !in deleted }
            val page = AlbumImagePage(
                images = images,
                total = body.total,
                offset = body.offset + body.images.size,
                hasMore = body.hasMore
            )
            if (offset == 0) {
                persistAlbumPage(page)
                // Set only after a first-page fetch succeeds, so a failed fetch leaves the
                // 30-second window unchanged.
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

    private companion object
}
