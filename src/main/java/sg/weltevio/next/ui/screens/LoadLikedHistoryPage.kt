/*
 * Suspending entry point that passes the shared loading, list, paging and initial-loading states
 * straight to loadPage, with reset always fixed to false.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem

internal suspend fun loadLikedHistoryPage(
    repository: DiaryRepository,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<LitHistoryItem>>,
    canLoadMore: MutableState<Boolean>,
    isInitialLoading: MutableState<Boolean>
) = loadPage(repository, pageSize, isLoading, items, canLoadMore, isInitialLoading, reset = false)
