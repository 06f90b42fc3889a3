/*
 * Loads one more page of chat history, choosing the path from the searchWindowActive flag. In
 * search mode it hands off to loadSearchPage with after = false. Otherwise it loads older live
 * messages through loadOlderLivePage. Both paths work on the same Compose state holders for
 * messages, loading flags, counters and the search token.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * Every piece of screen state arrives as an explicit holder. The live path also needs lifecycle,
 * timeline, unread and scope holders that the search path never receives.
 */
internal suspend fun runHistoryLoad(
    searchWindowActive: MutableState<Boolean>,
    isPro: Boolean,
    repository: ChatRepository,
    chatOid: String,
    listState: LazyListState,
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
    lifecycleOwner: LifecycleOwner,
    liveTimeline: MutableState<ChatTimelineWindow?>,
    unreadReadBarrierOid: MutableState<String?>,
    unreadMarkerMsgOid: MutableState<String?>,
    initialUnreadCount: MutableState<Int>,
    showUnreadButton: MutableState<Boolean>,
    sessionOutgoingClientIds: Set<String>,
    scope: CoroutineScope,
    locatingUnread: MutableState<Boolean>,
) {
    if (searchWindowActive.value) {
        // after = false requests the page before the anchor. This branch does not check
        // isHistoryLoading here, unlike the live branch below.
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
    } else {
        // A request is dropped while another live history load is running, so overlapping calls do
        // not start a second live page load.
        if (isHistoryLoading.value) return
        isHistoryLoading.value = true
        activeMessageLoadCount.beginMessageLoading()
        // The finally block resets both markers even when loadOlderLivePage throws or the
        // coroutine is cancelled, so neither the flag nor the counter can stay set.
        try {
            loadOlderLivePage(
                lifecycleOwner = lifecycleOwner,
                repository = repository,
                chatOid = chatOid,
                searchWindowActive = searchWindowActive,
                liveTimeline = liveTimeline,
                listState = listState,
                searchLoadToken = searchLoadToken,
                app = app,
                hasMoreHistory = hasMoreHistory,
                unreadReadBarrierOid = unreadReadBarrierOid,
                unreadMarkerMsgOid = unreadMarkerMsgOid,
                initialUnreadCount = initialUnreadCount,
                showUnreadButton = showUnreadButton,
                sessionOutgoingClientIds = sessionOutgoingClientIds,
                myUserOid = myUserOid,
                messages = messages,
                scope = scope,
                locatingUnread = locatingUnread,
            )
        } finally {
            activeMessageLoadCount.endMessageLoading()
            isHistoryLoading.value = false
        }
    }
}
