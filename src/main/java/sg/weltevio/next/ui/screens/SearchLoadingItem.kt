/*
 * Shows a centred progress spinner as a list row and, while the row is composed, loads the next
 * search page through loadMoreSearchResults. Paging state is shared MutableState owned by the
 * caller. Each successful page bumps searchOffset, and that feeds back into the effect's keys.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection

    /**
     * 搜索过程中的加载与加载更多
     */
    internal class SearchLoadingItem(
        private val collection: DiaryCollection,
        private val searchKeyword: String,
        private val searchLoadingMore: MutableState<Boolean>,
        private val searchCanLoadMore: MutableState<Boolean>,
        private val repository: DiaryRepository,
        private val searchOffset: MutableState<Int>,
        private val searchResults: MutableState<List<Diary>>,
        private val onlyUnclassified: MutableState<Boolean>,
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // The effect restarts whenever its keys change. After a full page, the offset bump
            // relaunches it and fetches again while this row stays composed. Once
            // searchCanLoadMore is false, each relaunch does nothing. A new keyword, filter value
            // or collection oid also restarts it, although collection.oid is used only as a key.
            LaunchedEffect(
                collection.oid,
                searchOffset.value,
                searchKeyword,
                onlyUnclassified.value
            ) {
                loadMoreSearchResults(
                    searchKeyword = searchKeyword,
                    repository = repository,
                    searchLoadingMore = searchLoadingMore,
                    searchCanLoadMore = searchCanLoadMore,
                    searchOffset = searchOffset,
                    onlyUnclassified = onlyUnclassified,
                    searchResults = searchResults,
                )
            }
        }
    }
