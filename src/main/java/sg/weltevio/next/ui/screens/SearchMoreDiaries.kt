/*
 * Fetches the next page of the user's diary search and appends it to searchResults, keeping paging
 * state in shared MutableState fields. searchLoadingMore blocks overlapping calls, and
 * searchOffset advances by the rows returned. searchCanLoadMore switches off after a short page or
 * a failure, so later calls do nothing.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

/**
 * 搜索更多日记
 */
private suspend fun searchMoreDiaries(
    searchKeyword: String,
    repository: DiaryRepository,
    searchLoadingMore: MutableState<Boolean>,
    searchCanLoadMore: MutableState<Boolean>,
    searchOffset: MutableState<Int>,
    onlyUnclassified: MutableState<Boolean>,
    searchResults: MutableState<List<Diary>?>
) {
    // Runs only when the keyword is non-empty, no load is in flight and more pages may exist;
    // otherwise the function returns without touching any state.
    if (searchKeyword.length > 0 && !searchLoadingMore.value && searchCanLoadMore.value) {
        searchLoadingMore.value = true
        try {
            val result = repository.searchDiaryMe(
                searchKeyword,
                searchOffset.value,
                20,
                onlyUnclassified.value
            )
            if (result.isSuccess) {
                val newDiaries = result.getOrThrow()
                // 合并并去重（按 oid）
                val combined = (searchResults.value ?: emptyList()) + newDiaries
                // distinctBy keeps the first entry for each oid, so rows already shown win over
                // duplicates in the new page.
                val uniqueDiaries = combined.distinctBy { it.oid }
                searchResults.value = uniqueDiaries
                // The offset grows by the raw page size, not by the unique rows added. For
                // example, at offset 20 a page of 20 with 3 repeated oids moves the offset to 40,
                // though only 17 rows were appended.
                searchOffset.value = searchOffset.value + newDiaries.size
                // 如果返回的结果少于 pageSize，说明没有更多数据了
                if (newDiaries.size < 20) {
                    // A page of fewer than 20 rows, for example 7, is taken as the last one.
                    searchCanLoadMore.value = false
                }
            }
            // A failed result also ends paging, and nothing in this function turns it back on.
            if (result.exceptionOrNull() != null) {
                searchCanLoadMore.value = false
            }
        } finally {
            // Runs even when searchDiaryMe throws, so the in-flight flag never stays set and block
            // later calls.
            searchLoadingMore.value = false
        }
    }
}
