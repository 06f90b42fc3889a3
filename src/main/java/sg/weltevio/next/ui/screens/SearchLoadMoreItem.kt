/*
 * Renders the load-more row at the end of message search results and wires its click to fetch the
 * next page. The click launches loadCloud in the given scope with loadMore set. It passes the
 * shared MutableState holders, so the fetch updates the results, paging cursor, loading flag and
 * error directly.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.ChatSearchMessageMatch

internal class SearchLoadMoreItem(
    private val scope: CoroutineScope,
    private val normalizedQuery: String,
    private val startDate: MutableState<String>,
    private val endDate: MutableState<String>,
    private val repository: ChatRepository,
    private val chatOid: String?,
    private val searchText: MutableState<String>,
    private val messageResults: MutableState<List<ChatSearchMessageMatch>>,
    private val isSearchingMessages: MutableState<Boolean>,
    private val nextBefore: MutableState<String?>,
    private val searchError: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both values are read from state here, so the row recomposes when the results or the
        // searching flag change.
        val isEmpty = messageResults.value.isEmpty()
        val isSearching = isSearchingMessages.value
        // Keyed on the query, dates, repository, chat oid and search text, so a new lambda is
        // built when any of them changes; each press launches its own coroutine.
        val loadMore: () -> Unit = remember(
            scope,
            normalizedQuery,
            startDate,
            endDate,
            repository,
            chatOid,
            searchText
        ) {
            {
                scope.launch {
                    loadCloud(
                        query = normalizedQuery,
                        repository = repository,
                        chatOid = chatOid,
                        startDate = startDate,
                        endDate = endDate,
                        isSearchingMessages = isSearchingMessages,
                        nextBefore = nextBefore,
                        searchText = searchText,
                        messageResults = messageResults,
                        searchError = searchError,
                        loadMore = true,
                    )
                }
            }
        }
        SearchLoadMoreRow(isEmpty, isSearching, loadMore)
    }
}
