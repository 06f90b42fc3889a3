/*
 * Runs a search-window page load by passing every argument straight to loadSearchPage. Unlike
 * runHistoryLoad, it does not test searchWindowActive first and has no live-history path, so the
 * search load goes ahead whatever that flag holds.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

internal suspend fun runSearchLoad(
    isPro: Boolean,
    repository: ChatRepository,
    chatOid: String,
    listState: LazyListState,
    searchWindowActive: MutableState<Boolean>,
    isHistoryLoading: MutableState<Boolean>,
    returningToLatest: MutableState<Boolean>,
    searchAnchorOid: MutableState<String?>,
    searchLoadToken: MutableIntState,
    messages: MutableState<List<Message>>,
    myUserOid: String,
    activeMessageLoadCount: MutableIntState,
    searchHasMoreAfter: MutableState<Boolean>,
    hasMoreHistory: MutableState<Boolean>,
    searchWindowError: MutableState<String?>,
    app: NextApplication,
) {
    // after is fixed to false, the same value runHistoryLoad uses in its search branch, so callers
    // of this function cannot request the later side of the anchor.
    loadSearchPage(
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
        after = false,
    )
}
