/*
 * A suspending step for the search-window path of a reply: it awaits returnToLatestFromSearch with
 * the chat, timeline, block and search state. Only when that call yields true does it hand the
 * reply state, the panels and the input focus objects to beginReplyToMessage. When the result is
 * false the function simply ends, leaving the reply target, panels and focus untouched and
 * reporting nothing itself. Because it suspends, it must run inside a coroutine;
 * ReplyToMessageAction launches it in its bound scope and passes the same scope down here.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

// Leaves the search window for the latest messages, then starts the reply if that succeeded.
internal suspend fun replyToMessageAfterReturn(
    message: Message,
    repository: ChatRepository,
    chatOid: String,
    listState: LazyListState,
    searchWindowActive: MutableState<Boolean>,
    returningToLatest: MutableState<Boolean>,
    activeMessageLoadCount: MutableIntState,
    unreadReadBarrierOid: MutableState<String?>,
    sessionOutgoingClientIds: MutableSet<String>,
    myUserOid: String,
    messages: MutableState<List<Message>>,
    liveTimeline: MutableState<ChatTimelineWindow?>,
    hasMoreHistory: MutableState<Boolean>,
    scope: CoroutineScope,
    isBlocked: MutableState<Boolean>,
    iBlocked: MutableState<Boolean>,
    theyBlocked: MutableState<Boolean>,
    searchWindowError: MutableState<String?>,
    searchHasMoreAfter: MutableState<Boolean>,
    lifecycleOwner: LifecycleOwner,
    app: NextApplication,
    replyToMessage: MutableState<Message?>,
    showStickerPanel: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>,
    showGiftPanel: MutableState<Boolean>,
    voiceMode: MutableState<Boolean>,
    inputFocusJob: MutableState<Job?>,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // The call is awaited in full, so beginReplyToMessage never runs while the switch away from
    // the search window is still in progress.
    val ready = returnToLatestFromSearch(
        repository = repository,
        chatOid = chatOid,
        listState = listState,
        searchWindowActive = searchWindowActive,
        returningToLatest = returningToLatest,
        activeMessageLoadCount = activeMessageLoadCount,
        unreadReadBarrierOid = unreadReadBarrierOid,
        sessionOutgoingClientIds = sessionOutgoingClientIds,
        myUserOid = myUserOid,
        messages = messages,
        liveTimeline = liveTimeline,
        hasMoreHistory = hasMoreHistory,
        scope = scope,
        isBlocked = isBlocked,
        iBlocked = iBlocked,
        theyBlocked = theyBlocked,
        searchWindowError = searchWindowError,
        searchHasMoreAfter = searchHasMoreAfter,
        lifecycleOwner = lifecycleOwner,
        app = app,
    )
    // On false the tapped message is dropped: the reply is neither queued nor retried.
    if (ready) {
        // This is the same call the non-search path in ReplyToMessageAction makes, so both paths
        // end in an identical reply setup once the search window has been left.
        beginReplyToMessage(
            replyToMessage = replyToMessage,
            showStickerPanel = showStickerPanel,
            showMorePanel = showMorePanel,
            showGiftPanel = showGiftPanel,
            scope = scope,
            voiceMode = voiceMode,
            inputFocusJob = inputFocusJob,
            app = app,
            lifecycleOwner = lifecycleOwner,
            focusRequester = focusRequester,
            keyboardController = keyboardController,
            listState = listState,
            searchWindowActive = searchWindowActive,
            message = message,
        )
    }
}
