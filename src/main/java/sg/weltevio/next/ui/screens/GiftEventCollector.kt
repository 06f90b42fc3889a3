/*
 * Handles one-off gift events from GiftViewModel on a chat screen. A plain message event becomes a
 * short toast. A completed payment closes the gift confirm dialog and the gift panel, shows a
 * longer toast built from the catalog's gift texts, then reloads messages from the server. The
 * class only holds references to the screen's shared state holders and passes most of them
 * unchanged to refreshMessagesFromServer. The message-load counter is raised before that call and
 * lowered after it.
 */
package sg.weltevio.next.ui.screens

internal class GiftEventCollector(
    private val context: android.content.Context,
    private val giftViewModel: sg.weltevio.next.ui.viewmodel.GiftViewModel,
    private val showGiftConfirmDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showGiftPanel: androidx.compose.runtime.MutableState<Boolean>,
    private val activeMessageLoadCount: androidx.compose.runtime.MutableIntState,
    private val repository: sg.weltevio.next.data.repository.ChatRepository,
    private val chatOid: String,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val searchLoadToken: androidx.compose.runtime.MutableIntState,
    private val searchWindowActive: androidx.compose.runtime.MutableState<Boolean>,
    private val liveTimeline: androidx.compose.runtime.MutableState<sg.weltevio.next.ui.screens.ChatTimelineWindow?>,
    private val app: sg.weltevio.next.NextApplication,
    private val hasMoreHistory: androidx.compose.runtime.MutableState<Boolean>,
    private val unreadReadBarrierOid: androidx.compose.runtime.MutableState<String?>,
    private val unreadMarkerMsgOid: androidx.compose.runtime.MutableState<String?>,
    private val initialUnreadCount: androidx.compose.runtime.MutableState<Int>,
    private val showUnreadButton: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionOutgoingClientIds: MutableSet<String>,
    private val myUserOid: String,
    private val messages: androidx.compose.runtime.MutableState<List<sg.weltevio.next.domain.model.Message>>,
    private val scope: kotlinx.coroutines.CoroutineScope
) : kotlinx.coroutines.flow.FlowCollector<sg.weltevio.next.ui.viewmodel.GiftUiEvent> {
    // A flow collector awaits `emit` for each event before taking the next one. Because the
    // payment branch suspends through the whole refresh, later gift events wait until the reload
    // ends.
    override suspend fun emit(value: sg.weltevio.next.ui.viewmodel.GiftUiEvent) {
        when (value) {
            is sg.weltevio.next.ui.viewmodel.GiftUiEvent.Message -> {
                android.widget.Toast.makeText(context, value.text, android.widget.Toast.LENGTH_SHORT).show()
            }

            is sg.weltevio.next.ui.viewmodel.GiftUiEvent.PaymentCompleted -> {
                // The gift state is read at the moment the event arrives. If the catalog or its
                // gift is null, the title falls back to a fixed default and the description is
                // dropped.
                val state = giftViewModel.state.value
                val catalog = state.catalog
                val gift = catalog?.gift
                // Blank server texts are treated the same as missing ones, so an empty
                // successTitle still produces the default title.
                val successTitle = gift?.successTitle?.takeIf { it.isNotBlank() } ?: "礼物已送出"
                val successDescription = gift?.successDescription?.takeIf { it.isNotBlank() }
                showGiftConfirmDialog.value = false
                showGiftPanel.value = false
                // listOfNotNull drops a missing description. A title "A" with description "B"
                // gives "A：B" with a full-width colon, while a title with no description gives
                // just "A".
                val message = listOfNotNull(successTitle, successDescription).joinToString("：")
                android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
                // The counter goes up before the refresh and comes down in `finally`. If the
                // refresh throws or the coroutine is cancelled, the count is still lowered;
                // without `finally` it would stay raised.
                activeMessageLoadCount.beginMessageLoading()
                try {
                    // The helper receives every shared holder except the dialog flags and the
                    // counter, with isAppend set to true.
                    refreshMessagesFromServer(
                        repository = repository,
                        chatOid = chatOid,
                        lifecycleOwner = lifecycleOwner,
                        listState = listState,
                        searchLoadToken = searchLoadToken,
                        searchWindowActive = searchWindowActive,
                        liveTimeline = liveTimeline,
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
                        isAppend = true
                    )
                } finally {
                    activeMessageLoadCount.endMessageLoading()
                }
            }
        }
    }
}
