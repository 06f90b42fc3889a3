/*
 * Footer row of the paged lit-history list: a centred spinner that asks for the next page while it
 * is composed. The load is launched on the caller's scope rather than the effect's own, so the
 * item leaving composition does not cancel a request that has already started.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem

@Composable
internal fun LazyItemScope.LikedHistoryLoadingItem(
    scope: CoroutineScope,
    repository: DiaryRepository,
    items: MutableState<List<LitHistoryItem>>,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    isInitialLoading: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
    }
    // Load next page when this item comes into view.
    LaunchedEffect(key1 = items.value.size) {
        // Keyed on list size: when a page appends items, say growing from 20 to 40, the effect
        // restarts and requests another page; if the size stays the same, no new request is made.
        launchLikedHistoryPage(scope, repository, pageSize, isLoading, items, canLoadMore, isInitialLoading)
    }
}
