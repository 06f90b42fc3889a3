/*
 * Renders the body of a liked-history screen from mutable states the caller owns, picking one of
 * three views: a centered spinner during the first load, an empty-state message, or a lazy list of
 * rows. A row tap runs an open action built from the item and the navigation callback. A row's
 * delete only stores the item in pendingDelete and leaves the deletion to whoever reads that
 * state. While canLoadMore is true, a trailing item gets the scope, repository, page size and the
 * same states so more pages can be requested.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun LikedHistoryScreenBody(
    onNavigateToDiaryDetail: (String) -> Unit,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    isInitialLoading: MutableState<Boolean>,
    items: MutableState<List<LitHistoryItem>>,
    deletingOid: MutableState<String?>,
    pendingDelete: MutableState<LitHistoryItem?>,
    canLoadMore: MutableState<Boolean>,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    padding: PaddingValues
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // Branch order matters: the initial-loading check comes first, so an empty list during the
        // first load shows the spinner instead of the empty message.
        when {
            isInitialLoading.value -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp
                    )
                }
            }

            // Reached only once the initial load has finished and the list is still empty.
            items.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "暂无点亮记录",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontFamily = wqyMicrohei
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Rows are keyed by oid so Compose keeps each row's state with its item when
                    // items are added or removed; two items with the same oid would make
                    // LazyColumn throw on the duplicate key.
                    items(
                        items = items.value,
                        key = { item -> item.oid }
                    ) { item ->
                        val isDeleting = deletingOid.value == item.oid
                        // Only the row whose oid equals deletingOid is marked as deleting; a null
                        // deletingOid marks no row.
                        LikedHistoryRow(
                            item = item,
                            isDeleting = isDeleting,
                            onClick = remember(item, onNavigateToDiaryDetail) {
                                // Remembered per item and callback, so the action is rebuilt only
                                // when either one changes.
                                LikedHistoryItemOpenAction(item, onNavigateToDiaryDetail)
                            },
                            onDelete = remember(item) {
                                { pendingDelete.value = item }
                            }
                        )
                    }
                    if (canLoadMore.value) {
                        // The fixed key keeps the footer apart from the row keys, unless an oid
                        // equals this string.
                        item(key = "__load_more__") {
                            LikedHistoryLoadingItem(
                                scope = scope,
                                repository = diaryRepository,
                                items = items,
                                pageSize = pageSize,
                                isLoading = isLoading,
                                canLoadMore = canLoadMore,
                                isInitialLoading = isInitialLoading
                            )
                        }
                    }
                }
            }
        }
    }
}
