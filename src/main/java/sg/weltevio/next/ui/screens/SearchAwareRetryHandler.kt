/*
 * Retries a failed message from a (Message) -> Unit callback, first leaving a search result window
 * when one is open. invoke reads searchWindowActive at call time. If it is set, a coroutine on the
 * held scope calls returnToLatestFromSearch and only then retryFailedMessage. Otherwise
 * retryFailedMessage runs straight away. Both calls are handed the same messages, listState, scope
 * and sessionOutgoingClientIds objects.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

/**
 * Most inputs are state holders read when invoke runs, but isFeedbackAssistant and
 * feedbackFlowIsBusy are plain values fixed at construction, so a handler built earlier keeps
 * passing the values it was built with.
 */
internal class SearchAwareRetryHandler(
    private val scope: CoroutineScope,
    private val searchWindowActive: MutableState<Boolean>,
    private val repository: ChatRepository,
    private val chatOid: String,
    private val listState: LazyListState,
    private val returningToLatest: MutableState<Boolean>,
    private val activeMessageLoadCount: MutableIntState,
    private val unreadReadBarrierOid: MutableState<String?>,
    private val sessionOutgoingClientIds: Set<String>,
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
    private val isFeedbackAssistant: Boolean,
    private val feedbackFlowIsBusy: Boolean,
    private val context: Context,
    private val focusManager: FocusManager,
    private val feedbackMessageSending: MutableState<Boolean>,
    private val replyToMessage: MutableState<Message?>,
    private val showStickerPanel: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val showGiftPanel: MutableState<Boolean>,
    private val currentUser: State<User?>,
    private val showOriginalUnlockSheet: MutableState<Boolean>,
    private val feedbackViewModel: ProductFeedbackViewModel,
    private val bannedAttemptCount: MutableState<Int>,
    private val showBannedAlert: MutableState<Boolean>,
) : (Message) -> Unit {
    // The message is captured by the launched coroutine, so the retry uses the same Message object
    // even though it runs after the return step.
    override fun invoke(message: Message) {
        if (searchWindowActive.value) {
            // While a search window is shown, go back to the live timeline first and retry only if that worked.
            scope.launch {
                // The result gates the retry: on false the message is left as it is and nothing
                // else runs in this coroutine.
                if (returnToLatestFromSearch(
                        repository, chatOid, listState, searchWindowActive, returningToLatest,
                        activeMessageLoadCount, unreadReadBarrierOid, sessionOutgoingClientIds,
                        myUserOid, messages, liveTimeline, hasMoreHistory, scope,
                        isBlocked, iBlocked, theyBlocked, searchWindowError, searchHasMoreAfter,
                        lifecycleOwner, app
                    )
                ) {
                    // This argument list matches the one in the else branch, so a change to
                    // retryFailedMessage's parameters has to be made in both places.
                    retryFailedMessage(
                        isFeedbackAssistant, feedbackFlowIsBusy, sessionOutgoingClientIds,
                        context, myUserOid, repository, chatOid, focusManager, scope,
                        feedbackMessageSending, replyToMessage, showStickerPanel,
                        showMorePanel, showGiftPanel, messages, listState, currentUser,
                        showOriginalUnlockSheet, app, feedbackViewModel, bannedAttemptCount,
                        showBannedAlert, message
                    )
                }
            }
        } else {
            // Without a search window the retry is called directly on the calling thread, and no
            // coroutine is launched here.
            retryFailedMessage(
                isFeedbackAssistant, feedbackFlowIsBusy, sessionOutgoingClientIds,
                context, myUserOid, repository, chatOid, focusManager, scope,
                feedbackMessageSending, replyToMessage, showStickerPanel,
                showMorePanel, showGiftPanel, messages, listState, currentUser,
                showOriginalUnlockSheet, app, feedbackViewModel, bannedAttemptCount,
                showBannedAlert, message
            )
        }
    }
}
