/*
 * Draws the head item of the chat message list and starts loading older messages when the user
 * reaches the top of the list. In search mode the item shows a spinner or a retry button for the
 * earlier page. In all other chats except the feedback assistant, it shows the chat opener panel
 * with a privacy reminder, or a safety footnote. Every state holder is passed in by the screen, so
 * each write here, such as setting showCommunityGuidelines or the paging flags, is seen at once by
 * the screen and by the load functions.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.ChatUiPreferenceStore
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.components.ChatOpener
import sg.weltevio.next.ui.components.ChatOpenerGreetButton
import sg.weltevio.next.ui.components.ChatOpenerPanel
import sg.weltevio.next.ui.components.ChatPrivacyReminder
import sg.weltevio.next.ui.components.ChatSafetyFootnote
import sg.weltevio.next.ui.components.chatOpenerGreetButton

/**
 * The LazyItemScope receiver means this is composed as one item of a lazy list. Its visible parts
 * compose only while that item is laid out, but the effects change the shared holders.
 */
@Composable
internal fun LazyItemScope.ChatDetailScreenLazyItem(
    searchWindowActive: MutableState<Boolean>,
    isPro: Boolean, searchAnchorOid: MutableState<String?>, messages: MutableState<List<Message>>, myUserOid: String, repository: ChatRepository, chatOid: String, listState: LazyListState, app: NextApplication, lifecycleOwner: LifecycleOwner, sessionOutgoingClientIds: MutableSet<String>, scope: CoroutineScope, isFeedbackAssistant: Boolean, chatOpener: ChatOpener?, insertedGreeting: MutableState<String?>, showBottomPanel: Boolean, keyboardController: SoftwareKeyboardController?, onNavigateToUserProfile: (String) -> Unit, backgroundColor: Color, density: Density, chatMessagesSettled: Boolean, hasMoreHistory: MutableState<Boolean>, liveTimeline: MutableState<ChatTimelineWindow?>, isHistoryLoading: MutableState<Boolean>, returningToLatest: MutableState<Boolean>, searchLoadToken: MutableIntState, activeMessageLoadCount: MutableIntState, searchHasMoreAfter: MutableState<Boolean>, searchWindowError: MutableState<String?>, unreadReadBarrierOid: MutableState<String?>, unreadMarkerMsgOid: MutableState<String?>, initialUnreadCount: MutableState<Int>, showUnreadButton: MutableState<Boolean>, locatingUnread: MutableState<Boolean>, chatInfo: MutableState<Chat?>, inputText: MutableState<TextFieldValue>, holdStickerSpaceForKeyboard: MutableState<Boolean>, showStickerPanel: MutableState<Boolean>, showMorePanel: MutableState<Boolean>, showGiftPanel: MutableState<Boolean>, voiceMode: MutableState<Boolean>, inputFocusJob: MutableState<Job?>, focusRequester: FocusRequester, showCommunityGuidelines: MutableState<Boolean>, showReportAndSafety: MutableState<Boolean>, chatOpenerFillHeightPx: State<Int>, readOnly: Boolean
) {
    // The paging effect stays in composition only while more history remains and at least one
    // message exists. When hasMoreHistory turns false, the effect is disposed and its collector is
    // cancelled.
    if (hasMoreHistory.value && messages.value.isNotEmpty()) {
        // This is the LaunchedEffect key. After a page is prepended, the oldest oid changes, so
        // the effect restarts and checks the scroll position again. That is how loads chain while
        // the user stays at the top.
        val loadHeadMsgOid = if (searchWindowActive.value) {
            oldestConfirmedMessage(messages.value)?.oid
        } else {
            liveTimeline.value?.beforeOid
        }
        // Loads older history once the list is scrolled to its start.
        LaunchedEffect(loadHeadMsgOid) {
            // hasMoreHistory may have changed between composition and the start of the effect.
            if (!hasMoreHistory.value) return@LaunchedEffect
            // snapshotFlow runs this block again whenever a state it reads changes, and it emits
            // only when the Boolean differs from its last value. The collector therefore sees
            // transitions, not every scroll frame.
            val shouldLoad = androidx.compose.runtime.snapshotFlow<Boolean> {
                // An empty list counts as being at the start. Otherwise the highest visible offset
                // must be no lower than minus the item spacing. For example, with spacing 8, an
                // offset of -8 passes and an offset of -40 does not. If no items are visible,
                // minOfOrNull gives null, which becomes Int.MAX_VALUE and passes.
                val mostlyScrolledToStart = listState.layoutInfo.totalItemsCount == 0 ||
                    (listState.layoutInfo.visibleItemsInfo.minOfOrNull { it.offset } ?: Int.MAX_VALUE) >=
                    -listState.layoutInfo.mainAxisItemSpacing
                // The index limit and the wait for scrolling to stop keep a fling from starting a
                // load before it settles.
                mostlyScrolledToStart &&
                    listState.firstVisibleItemIndex <= 2 &&
                    !listState.isScrollInProgress
            }
            // False emissions are ignored. A true emission is also ignored while a load, including
            // one started by the retry button, is already running.
            shouldLoad.collect { scrolledToVisibleStart ->
                if (!scrolledToVisibleStart || isHistoryLoading.value) return@collect
                // One older page of whichever timeline is shown: the search window or the live one.
                runHistoryLoad(
                    searchWindowActive, isPro, repository, chatOid, listState, isHistoryLoading, returningToLatest,
                    searchAnchorOid, searchLoadToken, messages, myUserOid, activeMessageLoadCount, searchHasMoreAfter,
                    hasMoreHistory, searchWindowError, app, lifecycleOwner, liveTimeline, unreadReadBarrierOid,
                    unreadMarkerMsgOid, initialUnreadCount, showUnreadButton, sessionOutgoingClientIds, scope,
                    locatingUnread,
                )
            }
        }
    }

    // In search mode, the item shows a spinner while loading. It shows a retry button only when
    // more history remains and the last earlier page failed. Otherwise it shows nothing.
    if (searchWindowActive.value) {
        if (isHistoryLoading.value) {
            CircularProgressIndicator(Modifier.size(20.dp))
        } else if (hasMoreHistory.value) {
            val olderError = searchWindowError.value
            if (olderError != null) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // onClick cannot suspend, so the retry runs in the coroutine scope the
                            // screen passes in. It calls loadSearchPage directly instead of going
                            // through runHistoryLoad.
                            loadSearchPage(isPro, repository, chatOid, listState, searchWindowActive, isHistoryLoading, returningToLatest, searchAnchorOid, searchLoadToken, messages, myUserOid, activeMessageLoadCount, searchHasMoreAfter, hasMoreHistory, searchWindowError, app, false)
                        }
                    },
                ) { Text(stringResource(R.string.chat_load_earlier_retry)) }
            }
        }
    } else if (!isFeedbackAssistant) {
        // Outside search mode, a chat with an opener gets the panel. A chat without one gets the
        // footnote, but only after chatMessagesSettled is true.
        if (chatOpener != null) {
            val peerUser = chatInfo.value?.peerUser
            // The minimum height converts pixels to dp through density. For example, 600 px at
            // density 2.0 gives a minimum of 300 dp.
            ChatOpenerPanel(
                opener = chatOpener,
                peerName = peerUser?.displayName.orEmpty(),
                avatarUrl = peerUser?.avatarPath,
                peerId = peerUser?.oid,
                // A read-only chat has no composer for the greeting to go into.
                greetButton = if (readOnly) ChatOpenerGreetButton.HIDDEN else chatOpenerGreetButton(
                    chatOpener,
                    inputText = inputText.value.text,
                    insertedGreeting = insertedGreeting.value,
                    canPrefill = isPro,
                ),
                onGreet = remember(isPro, insertedGreeting, showBottomPanel, scope, searchWindowActive, lifecycleOwner, keyboardController, app, listState, chatOpener) {
                    {
                        // inputText and the panel flags are not remember keys. They are holders,
                        // so startGreeting reads their current values each time it is invoked,
                        // even if the lambda is reused.
                        startGreeting(isPro, showBottomPanel, inputText, insertedGreeting, holdStickerSpaceForKeyboard, showStickerPanel, showMorePanel, showGiftPanel, scope, voiceMode, inputFocusJob, app, lifecycleOwner, focusRequester, keyboardController, listState, searchWindowActive, chatOpener)
                    }
                },
                onPeerTap = remember(peerUser, onNavigateToUserProfile) {
                    {
                        // A missing or blank peer oid makes the tap do nothing.
                        peerUser?.oid?.takeIf { it.isNotBlank() }?.let(onNavigateToUserProfile)
                    }
                },
                onCommunityGuidelines = remember {
                    { showCommunityGuidelines.value = true }
                },
                onReportAndSafety = remember {
                    { showReportAndSafety.value = true }
                },
                background = backgroundColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = with(density) { chatOpenerFillHeightPx.value.toDp() }),
            )
            // Under the opener, until dismissed; it comes back ten days after a dismissal.
            val privacyStore = remember(app) { ChatUiPreferenceStore(app) }
            // The store is read once, when this item enters composition. If the item is disposed
            // and composed again, the store is read again.
            val showPrivacyReminder = remember { mutableStateOf(privacyStore.shouldShowPrivacyReminder()) }
            if (showPrivacyReminder.value) {
                // Dismissing writes to the store and clears the local flag in the same step, so
                // the reminder disappears at once without reading the store again.
                ChatPrivacyReminder(onDismiss = {
                    privacyStore.dismissPrivacyReminder()
                    showPrivacyReminder.value = false
                })
            }
        } else if (chatMessagesSettled) {
            // The footnote's callbacks only set the same two dialog flags that the opener panel
            // sets, so both paths open the same dialogs on the screen.
            ChatSafetyFootnote(
                onCommunityGuidelines = remember {
                    { showCommunityGuidelines.value = true }
                },
                onReportAndSafety = remember {
                    { showReportAndSafety.value = true }
                },
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
    }

}
