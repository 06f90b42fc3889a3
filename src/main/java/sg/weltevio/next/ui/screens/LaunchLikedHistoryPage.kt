/*
 * Starts a non-reset page load in a new coroutine on the given scope, so non-suspending callers
 * can trigger it; the coroutine lives as long as that scope, not the caller.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem

internal fun launchLikedHistoryPage(
    scope: CoroutineScope,
    repository: DiaryRepository,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<LitHistoryItem>>,
    canLoadMore: MutableState<Boolean>,
    isInitialLoading: MutableState<Boolean>
) {
    scope.launch {
        loadLikedHistoryPage(repository, pageSize, isLoading, items, canLoadMore, isInitialLoading)
    }
}
