/*
 * Handles one server-sent chat event by fetching only the messages newer than the live timeline's
 * anchor and merging them in, or by doing a full server refresh when that is not possible. It
 * reads and writes the chat screen's shared Compose state directly. Results are dropped if a
 * search window opened, a newer search load started or the screen stopped while fetching. The load
 * counter and in-flight flag are always released in the finally block, including on every early
 * return.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.SSEEvent
import sg.weltevio.next.domain.model.Message

/** SSE refresh: sync only messages after [ChatTimelineWindow.afterOid], falling back to a full server refresh. */
internal suspend fun chatDetailSseRefresh(
    event: SSEEvent,
    repository: ChatRepository,
    chatOid: String,
    lifecycleOwner: LifecycleOwner,
    listState: LazyListState,
    activeMessageLoadCount: MutableIntState,
    searchLoadToken: MutableIntState,
    searchWindowActive: MutableState<Boolean>,
    liveTimeline: MutableState<ChatTimelineWindow?>,
    app: NextApplication,
    hasMoreHistory: MutableState<Boolean>,
    unreadReadBarrierOid: MutableState<String?>,
    unreadMarkerMsgOid: MutableState<String?>,
    initialUnreadCount: MutableState<Int>,
    showUnreadButton: MutableState<Boolean>,
    sessionOutgoingClientIds: Set<String>,
    myUserOid: String,
    messages: MutableState<List<Message>>,
    scope: CoroutineScope,
    sseRefreshInFlight: MutableState<Boolean>,
) {
    // Incremented once per call and balanced by endMessageLoading in the finally block, so early
    // returns cannot leave the screen stuck in a loading state.
    activeMessageLoadCount.beginMessageLoading()
    try {
        // A revoke changes messages already shown rather than adding newer ones, so an
        // after-anchor fetch would miss it; this is the only path that reloads with isAppend =
        // false.
        if (event.eventType == "msg_revoked") {
            refreshMessagesFromServer(
                repository, chatOid, lifecycleOwner, listState, searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory, unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, myUserOid, messages, scope, isAppend = false,
            )
            return
        }

        // Snapshot taken before the suspending fetch; a different value afterwards means another
        // search load started, and this result is discarded.
        val mySearchToken = searchLoadToken.intValue
        // With no live timeline there is no anchor to fetch after, so the full refresh rebuilds
        // it.
        val beforeTimeline = liveTimeline.value ?: kotlin.run {
            refreshMessagesFromServer(
                repository, chatOid, lifecycleOwner, listState, searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory, unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, myUserOid, messages, scope, isAppend = true,
            )
            return
        }

        val afterOid = beforeTimeline.afterOid
        if (afterOid == null) {
            refreshMessagesFromServer(
                repository, chatOid, lifecycleOwner, listState, searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory, unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, myUserOid, messages, scope, isAppend = true,
            )
            return
        }

        var newer = emptyList<Message>()
        // Up to three attempts: immediately, then after 400 ms, then after 800 ms more (1200 ms in
        // total). A failure or an empty list retries, and the first non-empty success stops the
        // loop.
        val retryDelaysMs = listOf(0L, 400L, 800L)
        for (delayMs in retryDelaysMs) {
            if (delayMs > 0) delay(delayMs)
            val result = repository.getMessages(chatOid, afterOid = afterOid)
            if (result.isSuccess) {
                newer = result.getOrNull() ?: emptyList()
                if (newer.isNotEmpty()) break
            }
        }

        // These checks run after the suspension points, so a result that arrives after the user
        // entered search or left the screen leaves messages untouched.
        if (searchWindowActive.value) return
        if (mySearchToken != searchLoadToken.intValue) return
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

        if (newer.isNotEmpty()) {
            // Re-read because the timeline may have been replaced during the retries; a null from
            // newerPage means the page cannot be attached to the current window, so nothing is
            // applied.
            val live = liveTimeline.value ?: return
            val next = live.newerPage(afterOid, newer)
            if (next == null) return

            // Runs before applying the timeline, letting server copies of this session's outgoing
            // messages be matched to their local entries.
            repository.reconcileLocalOutgoingMessages(chatOid, newer)
            applyLiveTimeline(
                repository = repository,
                chatOid = chatOid,
                sessionOutgoingClientIds = sessionOutgoingClientIds,
                myUserOid = myUserOid,
                messages = messages,
                liveTimeline = liveTimeline,
                hasMoreHistory = hasMoreHistory,
                scope = scope,
                timeline = next,
            )
            // A full page of newer messages may mean more are missing, so reload from the server.
            if (newer.size >= 20) {
                refreshMessagesFromServer(
                    repository, chatOid, lifecycleOwner, listState, searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory, unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, myUserOid, messages, scope, isAppend = true,
                )
            } else {
                // Only a partial page is treated as complete, so only then is the timeline marked
                // read and scrolled to the newest message.
                markLiveTimelineRead(lifecycleOwner, searchWindowActive, unreadReadBarrierOid, liveTimeline, repository, chatOid)
                scrollToLatestMessage(scope, listState)
            }
        } else {
            // Nothing newer arrived after all retries, so the full refresh is used instead.
            refreshMessagesFromServer(
                repository, chatOid, lifecycleOwner, listState, searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory, unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, myUserOid, messages, scope, isAppend = true,
            )
        }
    } finally {
        activeMessageLoadCount.endMessageLoading()
        // Cleared here rather than by the caller, so the flag resets even when the work above
        // throws.
        sseRefreshInFlight.value = false
    }
}
