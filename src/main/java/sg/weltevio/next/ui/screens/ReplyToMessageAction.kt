/*
 * Starts a reply to a tapped message along one of two paths, chosen by whether a search result
 * window is showing. Outside search it calls beginReplyToMessage at once on the calling thread.
 * Inside search it launches a coroutine in the bound scope that first returns the timeline to the
 * latest messages and only then begins the reply. Most constructor fields exist only to be
 * forwarded to those two functions. The MutableState fields are the caller's own objects, so
 * writes made further down show up in the screen that reads them.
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
import kotlinx.coroutines.launch

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * sessionOutgoingClientIds is a plain MutableSet rather than Compose state, so any change made to
 * it through this action would not by itself trigger recomposition.
 */
internal class ReplyToMessageAction(
    private val scope: CoroutineScope,
    private val searchWindowActive: MutableState<Boolean>,
    private val repository: ChatRepository,
    private val chatOid: String,
    private val listState: LazyListState,
    private val returningToLatest: MutableState<Boolean>,
    private val activeMessageLoadCount: MutableIntState,
    private val unreadReadBarrierOid: MutableState<String?>,
    private val sessionOutgoingClientIds: MutableSet<String>,
    private val myUserOid: String,
    private val messages: MutableState<List<Message>>,
    private val liveTimeline: MutableState<ChatTimelineWindow?>,
    private val hasMoreHistory: MutableState<Boolean>,
    private val isBlocked: MutableState<Boolean>,
    private val iBlocked: MutableState<Boolean>,
    private val theyBlocked: MutableState<Boolean>,
    private val searchWindowError: MutableState<String?>,
    private val searchHasMoreAfter: MutableState<Boolean>,
    private val lifecycleOwner: LifecycleOwner,
    private val app: NextApplication,
    private val replyToMessage: MutableState<Message?>,
    private val showStickerPanel: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val showGiftPanel: MutableState<Boolean>,
    private val voiceMode: MutableState<Boolean>,
    private val inputFocusJob: MutableState<Job?>,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        // searchWindowActive is read once, at tap time; if it changes while the coroutine below is
        // running, the choice of path is not revisited.
        if (searchWindowActive.value) {
            // The return to latest suspends, so it runs in a coroutine: invoke returns
            // immediately, and the reply begins later, or not at all if the return reports false.
            scope.launch {
                replyToMessageAfterReturn(
                    message = message,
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
                    replyToMessage = replyToMessage,
                    showStickerPanel = showStickerPanel,
                    showMorePanel = showMorePanel,
                    showGiftPanel = showGiftPanel,
                    voiceMode = voiceMode,
                    inputFocusJob = inputFocusJob,
                    focusRequester = focusRequester,
                    keyboardController = keyboardController,
                )
            }
            // Returning here keeps the reply from starting twice, once now inside the search
            // window and again after the coroutine finishes.
            return
        }
        // No return step is needed outside search, so the reply starts synchronously, and the
        // repository, timeline and block fields go unused on this path.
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
