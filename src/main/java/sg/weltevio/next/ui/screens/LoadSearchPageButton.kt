/*
 * Renders a full-width button for a lazy-list item that, on each tap, launches
 * loadSearchPageOnOpen in the caller's coroutine scope. It passes along every chat, list and state
 * holder it receives. Because the same MutableState objects go to the loader, the loader's writes
 * to isHistoryLoading and activeMessageLoadCount recompose this button. That changes its label and
 * whether it can be tapped.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

@Composable
private fun LazyItemScope.LoadSearchPageButton(
    scope: CoroutineScope,
    searchWindowActive: MutableState<Boolean>,
    isPro: Boolean,
    searchAnchorOid: MutableState<String?>,
    messages: MutableState<List<Message>>,
    myUserOid: String,
    repository: ChatRepository,
    chatOid: String,
    listState: LazyListState,
    app: NextApplication,
    activeMessageLoadCount: MutableIntState,
    isHistoryLoading: MutableState<Boolean>,
    returningToLatest: MutableState<Boolean>,
    searchLoadToken: MutableIntState,
    searchHasMoreAfter: MutableState<Boolean>,
    hasMoreHistory: MutableState<Boolean>,
    searchWindowError: MutableState<String?>,
) {
    // The button is tappable only while activeMessageLoadCount reads zero: a count of 1 or more
    // disables it, which blocks a second load from being started.
    val enabled = activeMessageLoadCount.value == 0
    // The click lambda is cached and rebuilt only when one of the listed keys changes identity or
    // value, so it is not recreated on every recomposition.
    val onClick: () -> Unit = remember(
        scope, searchWindowActive, isPro, searchAnchorOid, messages, myUserOid, repository, chatOid, listState, app,
    ) {
        {
            // onClick is not a suspend function, so the suspend loader has to run in a coroutine
            // launched on the given scope.
            scope.launch {
                loadSearchPageOnOpen(
                    isPro = isPro,
                    repository = repository,
                    chatOid = chatOid,
                    listState = listState,
                    searchWindowActive = searchWindowActive,
                    isHistoryLoading = isHistoryLoading,
                    returningToLatest = returningToLatest,
                    searchAnchorOid = searchAnchorOid,
                    searchLoadToken = searchLoadToken,
                    messages = messages,
                    myUserOid = myUserOid,
                    activeMessageLoadCount = activeMessageLoadCount,
                    searchHasMoreAfter = searchHasMoreAfter,
                    hasMoreHistory = hasMoreHistory,
                    searchWindowError = searchWindowError,
                    app = app,
                )
            }
        }
    }
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        // TextButton's content lambda supplies the RowScope receiver that HistoryLoadingLabel
        // needs.
        HistoryLoadingLabel(isHistoryLoading)
    }
}
