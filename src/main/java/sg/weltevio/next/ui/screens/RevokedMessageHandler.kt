/*
 * Handles a request to re-edit a revoked message, and first leaves a search result window if one
 * is open. It owns no state: it keeps the screen's shared Compose state holders, repository and UI
 * controllers only to pass them into two helpers. Outside search, reEditRevokedMessage runs at
 * once. Inside search, a coroutine on scope waits for returnToLatestFromSearch and re-edits only
 * if that returns true, so the re-edit happens later or not at all.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * Every constructor parameter is kept only to be passed on, so a change made to any of these
 * holders elsewhere is what the helpers see when invoke later runs.
 */
internal class RevokedMessageHandler(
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
    private val revokedEditableTexts: SnapshotStateMap<String, String>,
    private val replyToMessage: MutableState<Message?>,
    private val showStickerPanel: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val showGiftPanel: MutableState<Boolean>,
    private val inputText: MutableState<TextFieldValue>,
    private val voiceMode: MutableState<Boolean>,
    private val inputFocusJob: MutableState<Job?>,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        // The flag is read once here, and the chosen branch is not checked again if the flag
        // changes afterwards.
        if (searchWindowActive.value) {
            // Because the work is launched, invoke returns before the timeline is restored, so
            // callers cannot assume the input has been filled when the call returns.
            scope.launch {
                // This result gates the re-edit. The helper gets the same shared state holders, so
                // the list, messages and search flags are in whatever state it leaves when
                // reEditRevokedMessage reads them.
                val restored = returnToLatestFromSearch(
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
                    app = app
                )
                // On false the coroutine ends without a re-edit, and this handler neither retries
                // nor reports anything.
                if (restored) {
                    reEditRevokedMessage(
                        message = message,
                        revokedEditableTexts = revokedEditableTexts,
                        replyToMessage = replyToMessage,
                        showStickerPanel = showStickerPanel,
                        showMorePanel = showMorePanel,
                        showGiftPanel = showGiftPanel,
                        inputText = inputText,
                        scope = scope,
                        voiceMode = voiceMode,
                        inputFocusJob = inputFocusJob,
                        app = app,
                        lifecycleOwner = lifecycleOwner,
                        focusRequester = focusRequester,
                        keyboardController = keyboardController,
                        listState = listState,
                        searchWindowActive = searchWindowActive
                    )
                }
            }
            // Without this return, the immediate re-edit below would also run: it would fill the
            // input before the search window is left, and then again after the restore.
            return
        }
        // Outside search the re-edit runs at once with the same arguments as the deferred call
        // above, so both calls must be changed together whenever either signature changes.
        reEditRevokedMessage(
            message = message,
            revokedEditableTexts = revokedEditableTexts,
            replyToMessage = replyToMessage,
            showStickerPanel = showStickerPanel,
            showMorePanel = showMorePanel,
            showGiftPanel = showGiftPanel,
            inputText = inputText,
            scope = scope,
            voiceMode = voiceMode,
            inputFocusJob = inputFocusJob,
            app = app,
            lifecycleOwner = lifecycleOwner,
            focusRequester = focusRequester,
            keyboardController = keyboardController,
            listState = listState,
            searchWindowActive = searchWindowActive
        )
    }
}
