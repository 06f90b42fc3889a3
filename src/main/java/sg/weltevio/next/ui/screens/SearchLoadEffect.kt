/*
 * Fetches the next page of search results and appends it to shared Compose state.
 * searchLoadingMore guards against overlapping loads. searchCanLoadMore stops further loads once a
 * page comes back short.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

/** Diaries per search page. */
private const val PAGE_SIZE = 20

    /**
     * 搜索模式 加载更多 / 搜索更多
     */
    internal suspend fun loadMoreSearchResults(
        searchKeyword: String,
        repository: DiaryRepository,
        searchLoadingMore: MutableState<Boolean>,
        searchCanLoadMore: MutableState<Boolean>,
        searchOffset: MutableState<Int>,
        onlyUnclassified: MutableState<Boolean>,
        searchResults: MutableState<List<Diary>>,
    ) {
        if (!searchLoadingMore.value && searchCanLoadMore.value) {
            searchLoadingMore.value = true
            try {
                // A failed result becomes an empty list, so the check at the end of the try block
                // also ends paging.
                val newDiaries = repository.searchDiaryMe(
                    searchKeyword,
                    searchOffset.value,
                    PAGE_SIZE,
                    onlyUnclassified.value
                ).getOrDefault(emptyList())
                if (newDiaries.isNotEmpty()) {
                    // The offset grows by PAGE_SIZE rather than by the count returned. For
                    // example, a full page of 20 moves the offset from 0 to 20.
                    searchOffset.value += PAGE_SIZE
                    searchResults.value += newDiaries
                }
                // For example, 7 results is fewer than 20, so no further pages are requested.
                if (newDiaries.size < PAGE_SIZE) searchCanLoadMore.value = false
            } finally {
                // The flag is cleared in finally, so it resets even on an exception or coroutine
                // cancellation and a later call can run.
                searchLoadingMore.value = false
            }
        }
    }
