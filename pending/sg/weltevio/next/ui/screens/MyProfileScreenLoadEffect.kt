/*
 * Starts the profile screen's first loads: a diary feed page and an album image page, fetched in
 * two sibling coroutines that write only into the Compose state holders passed in. The diary path
 * may show a cached head page first, then fetches page 0 from the network and commits it to cache
 * on success, keeping a refreshing flag up while cached content is on screen. The album path
 * fetches its first page (argument 0) and either fills the album state or resets it to empty
 * values on failure.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage

@Composable
internal fun MyProfileScreenLoadEffect(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    isDiaryInitialLoading: MutableState<Boolean>,
    isPaginationRefreshing: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    paginationRetryNeedsRefresh: MutableState<Boolean>,
    pagedAlbumImages: MutableState<List<DiaryImage>>,
    isAlbumPageLoading: MutableState<Boolean>,
    hasLoadedAlbumPage: MutableState<Boolean>,
    albumTotalCount: MutableIntState,
    albumNextOffset: MutableIntState,
    albumHasMore: MutableState<Boolean>
) {
    // Keyed on both repositories, so swapping either one cancels both running loads and starts
    // them again; the two launches do not wait for each other, so either section can finish first.
    LaunchedEffect(diaryRepository, authRepository) {
        // Diary feed and album page load in parallel coroutines.
        launch {
            loadDiaryPage(
                diaryRepository,
                authRepository,
                isDiaryInitialLoading,
                isPaginationRefreshing,
                loadMoreError,
                paginationRetryNeedsRefresh
            )
        }
        launch {
            loadAlbumPage(
                diaryRepository,
                pagedAlbumImages,
                isAlbumPageLoading,
                hasLoadedAlbumPage,
                albumTotalCount,
                albumNextOffset,
                albumHasMore
            )
        }
    }
}

private suspend fun CoroutineScope.loadDiaryPage(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    isDiaryInitialLoading: MutableState<Boolean>,
    isPaginationRefreshing: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    paginationRetryNeedsRefresh: MutableState<Boolean>,
) {
    isDiaryInitialLoading.value = true
    val diaryStartedAt = diaryLocalCacheLoadStartNanos()
    var renderedFromCache = false
    // Bumps the shared request counter, treating null as 0, so the first run stores 1 and each
    // later run stores one more.
    val requestSequence = (loadMoreRequestSequence ?: 0L) + 1L
    loadMoreRequestSequence = requestSequence
    loadMoreError.value = null
    paginationRetryNeedsRefresh.value = false

    // The cache read runs only for repositories that also implement the cacheable interface, and
    // on the IO dispatcher so the read does not block the effect's dispatcher.
    if (diaryRepository is CacheableDiaryFeedRepository) {
        val cachedHead = withContext(Dispatchers.IO) {
            diaryRepository.getRememberMomentsFeedCached(0, FeedKind.DIARY_ALL)
        }
        // A null or empty cached page counts as a miss: the initial-loading flag stays true and
        // the network result alone decides what is shown.
        if (cachedHead != null && cachedHead.items.isNotEmpty()) {
            renderedFromCache = true
            isDiaryInitialLoading.value = false
            diaryLocalCacheLoadAfter(
                diaryStartedAt,
                profileMomentListAfterLocalLoad(feedPage = cachedHead, loadCacheLocal = true),
                cachedHead.items.size
            )
        }
    }

    // True only when cached items are already visible, so this indicator means refreshing shown
    // content rather than a first load.
    isPaginationRefreshing.value = renderedFromCache
    diaryRepository.getRememberMomentsFeed(page = 0, kind = FeedKind.DIARY_ALL)
        .fold(
            onSuccess = { _ ->
                diaryRepository.commitRememberMomentsFeedPageToCache(0)
            },
            onFailure = { err ->
                if (!renderedFromCache) {
                    // An error state is reported only when nothing was rendered from cache; after
                    // a cache hit the failure is just logged and the cached list stays.
                    diaryLocalCacheLoadAfter(
                        diaryStartedAt,
                        UIState(errorText = err.message ?: "日记数据加载失败"),
                        null
                    )
                }
                Napier.e("My profile remember moments load failed: ${err.message}", err)
            }
        )
    // Both flags are cleared on success and on failure alike.
    isPaginationRefreshing.value = false
    isDiaryInitialLoading.value = false
}

private suspend fun CoroutineScope.loadAlbumPage(
    diaryRepository: DiaryRepository,
    pagedAlbumImages: MutableState<List<DiaryImage>>,
    isAlbumPageLoading: MutableState<Boolean>,
    hasLoadedAlbumPage: MutableState<Boolean>,
    albumTotalCount: MutableIntState,
    albumNextOffset: MutableIntState,
    albumHasMore: MutableState<Boolean>,
) {
    isAlbumPageLoading.value = true
    // runCatching also catches CancellationException, so the failure branch rethrows it to let
    // cancellation of the effect stop this coroutine instead of writing the reset state.
    runCatching {
        diaryRepository.getDiaryImagePageByUserId(0).getOrThrow()
    }.onSuccess { page ->
        pagedAlbumImages.value = page.images
        albumTotalCount.intValue = page.totalCount
        albumNextOffset.intValue = page.nextOffset
        albumHasMore.value = page.hasMore
        hasLoadedAlbumPage.value = true
    }.onFailure { err ->
        if (err is CancellationException) throw err
        Napier.e("My profile album page load failed: ${err.message}", err)
        // On failure all album fields return to their empty defaults and hasLoadedAlbumPage
        // becomes false, so no values from an earlier page remain.
        pagedAlbumImages.value = emptyList()
        albumTotalCount.intValue = 0
        albumNextOffset.intValue = 0
        albumHasMore.value = false
        hasLoadedAlbumPage.value = false
    }
    isAlbumPageLoading.value = false
}
