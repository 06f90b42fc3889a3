package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.model.OwnDiaryPageRequest
import sg.weltevio.next.domain.model.Diary

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao
) {
    // In-memory cache for the diary list
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())
    private val diaryCacheWriteMutex = Mutex()
    private val ownDiaryPageState = MutableStateFlow(OwnDiaryPaginationState())

    private companion object

    /**
     * Fetches one page of the signed-in user's own diaries, merges it into the caches and
     * records the outcome together with the stage that was reached.
     */
    private suspend fun fetchOwnDiaryPage(
        refresh: Boolean,
        preserveLoadedPages: Boolean
    ): Result<OwnDiaryPageLoad> {
        val startedAt = System.nanoTime()
        var result = "failure"
        var stage = "network"
        val metadata = mutableMapOf(
            "source" to if (refresh) "refresh" else "append"
        )

        return try {
            val currentState = ownDiaryPageState.value
            // A refresh always asks in cursor mode. Whether later appends use cursors depends on
            // whether this response reports hasMore.
            val usesCursor = if (refresh) true else currentState.usesCursor
            val cursor = if (refresh) null else currentState.nextCursor
            val offset = if (refresh) 0 else currentState.nextOffset
            // The page size 30 must match the fallback check in hasMore.
            val request = OwnDiaryPageRequest(offset, 30, usesCursor = usesCursor, cursor = cursor)
            metadata["control"] = "offset_${request.offset}"
            recordOwnDiaryPageStage("network", "started", startedAt, metadata)
            val response = api.listDiaryMePage(request)
            stage = "network"
            recordOwnDiaryPageStage("network", "completed", startedAt, metadata)
            // Returning here leaves pagination state and caches untouched, so the next append
            // retries the same offset and cursor.
            if (response.code != 0) {
                return Result.failure<OwnDiaryPageLoad>(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure<OwnDiaryPageLoad>(Exception(data.msg))
            }

            stage = "cursor"
            validateOwnDiaryCursor(request.cursor, data.nextCursor, data.hasMore)
            stage = "decode"
            val page = data.diaries.map { it.toDomain() }
                .filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
            // Counts raw rows, including locally deleted ones, so the offset stays aligned with
            // the server.
            val returned = data.diaries.size
            val firstPageSignature = refresh
            val previousOids = if (firstPageSignature) emptySet() else diaryMemoryCache.value.map { it.oid }.toSet()
            val added = page.count { it.oid !in previousOids }
            // Without a server flag, a full page implies more. For example, 30 rows gives true and
            // 12 gives false.
            val hasMore = data.hasMore ?: (returned >= 30)
            metadata["control"] =
                "offset_${request.offset}.rows_$returned.added_$added.more_$hasMore"
            // For example, an append at offset 30 that returns 30 rows moves the offset to 60.
            val nextOffset = if (refresh) returned else currentState.nextOffset + returned
            stage = "cache"
            if (refresh) {
                val previous = diaryMemoryCache.value
                val merged = when {
                    // The fresh page comes first, so distinctBy keeps its copy of each diary. For
                    // example, 90 cached diaries, a 30-row page and a total of 85 trim the merged
                    // list to 85.
                    !preserveLoadedPages || previous.size <= page.size -> page
                    else -> (page + previous)
                        .filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
                        .distinctBy { it.oid }
                        .let { diaries -> data.total?.let { diaries.take(it) } ?: diaries }
                }
                saveDiaries(merged, collectionFieldsComplete = true)
            } else if (page.isNotEmpty()) {
                // Serializes the append's read-merge-write on the cache so concurrent appends
                // don't drop each other's rows.
                diaryCacheWriteMutex.withLock {
                    // Filters again under the lock, because deletions may have landed since the
                    // page was built.
                    val safePage = page.filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
                    val merged = (diaryMemoryCache.value + safePage)
                        .distinctBy { it.oid }
                    diaryMemoryCache.value = merged
                    cacheDiariesForDetail(safePage)
                    diaryDao.insertDiaries(safePage)
                }
            }

            // A response that reports hasMore means the server paginates by cursor
            ownDiaryPageState.value = OwnDiaryPaginationState(
                true,
                data.hasMore != null,
                data.nextCursor,
                nextOffset,
                hasMore,
                data.total ?: currentState.total,
                if (refresh) page.map { it.oid } else currentState.firstPageOids
            )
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
            // TimeoutCancellationException is a subclass of CancellationException, so it must be
            // caught first or timeouts would be recorded as "cancelled".
            result = "timeout"
            throw error
        } catch (error: CancellationException) {
            result = "cancelled"
            throw error
        } catch (error: Exception) {
            rethrowIfCancellation(error)
            if (error is OwnDiaryCursorException) result = "invalid_cursor"
            Result.failure<OwnDiaryPageLoad>(error)
        } finally {
            // Runs on every exit, including the early returns, which keep result "failure" and
            // stage "network". It records the last stage reached.
            recordOwnDiaryPageStage(stage, result, startedAt, metadata)
        }
    }

}
