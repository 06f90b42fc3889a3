/*
 * Gives callers a named entry point that always calls loadSearchPage with true as the final flag.
 * Its return type and value are taken from loadSearchPage.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * The arguments are forwarded by position, so their order must match loadSearchPage's parameters
 * exactly. Several of them share a type, such as the MutableState<Boolean> holders, so a swap
 * would still compile but would pass the wrong state.
 */
internal suspend fun loadSearchPageOnOpen(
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
) = loadSearchPage(
    isPro,
    repository,
    chatOid,
    listState,
    searchWindowActive,
    isHistoryLoading,
    returningToLatest,
    searchAnchorOid,
    searchLoadToken,
    messages,
    myUserOid,
    activeMessageLoadCount,
    searchHasMoreAfter,
    hasMoreHistory,
    searchWindowError,
    app,
    true,
)
