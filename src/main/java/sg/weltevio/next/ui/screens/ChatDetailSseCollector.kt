/*
 * Reacts to server-sent events for one open chat, but only while the screen is at least started
 * and only to new-message and revoke events for this chat. In the search window, a revoke is
 * applied in place through applyUpdatedMessage to a message already listed. A new message there is
 * not inserted; for pro users it only marks that more results lie after the window. Outside
 * search, chatDetailSseRefresh is launched in the given scope, one refresh at a time, guarded by
 * the shared in-flight flag, which is cleared when the refresh ends.
 */
package sg.weltevio.next.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.SSEEvent
import sg.weltevio.next.domain.model.Message

internal class ChatDetailSseCollector(
    private val lifecycleOwner: LifecycleOwner,
    private val chatOid: String,
    private val isPro: Boolean,
    private val scope: CoroutineScope,
    private val searchWindowActive: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val myUserOid: String,
    private val revokedEditableTexts: SnapshotStateMap<String, String>,
    private val repository: ChatRepository,
    private val replyToMessage: MutableState<Message?>,
    private val liveTimeline: MutableState<ChatTimelineWindow?>,
    private val searchHasMoreAfter: MutableState<Boolean>,
    private val sseRefreshInFlight: MutableState<Boolean>,
    private val listState: LazyListState,
    private val activeMessageLoadCount: MutableIntState,
    private val searchLoadToken: MutableIntState,
    private val app: NextApplication,
    private val hasMoreHistory: MutableState<Boolean>,
    private val unreadReadBarrierOid: MutableState<String?>,
    private val unreadMarkerMsgOid: MutableState<String?>,
    private val initialUnreadCount: MutableState<Int>,
    private val showUnreadButton: MutableState<Boolean>,
    private val sessionOutgoingClientIds: MutableSet<String>,
) : FlowCollector<SSEEvent> {
    override suspend fun emit(event: SSEEvent) {
        // Events that arrive while the lifecycle is below STARTED are dropped, not queued.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (event.eventType == "new_msg" || event.eventType == "msg_revoked") {
            // A missing chat_oid gives null, which never equals the non-null chatOid, so such
            // events are ignored.
            val eventChatOid = if (event.data.has("chat_oid")) event.data.get("chat_oid").asString else null
            if (eventChatOid == chatOid) {
                if (searchWindowActive.value) {
                    // While search window is active, keep SSE non-invasive: do not append live
                    // messages into searched timeline. But still apply real-time revoke updates to
                    // messages already present in the searched timeline.
                    if (event.eventType == "msg_revoked") {
                        // A missing or JSON-null message_oid gives a null target id instead of
                        // throwing.
                        val targetMessageOid = event.data.get("message_oid")
                            ?.takeUnless { it.isJsonNull }
                            ?.asString
                        val target = messages.value.firstOrNull { it.oid == targetMessageOid }
                        if (target != null) {
                            // The revoked version is built locally from the listed message with
                            // only its status changed, so no fetch is needed.
                            applyUpdatedMessage(
                                myUserOid = myUserOid,
                                revokedEditableTexts = revokedEditableTexts,
                                repository = repository,
                                chatOid = chatOid,
                                messages = messages,
                                replyToMessage = replyToMessage,
                                searchWindowActive = searchWindowActive,
                                scope = scope,
                                liveTimeline = liveTimeline,
                                updated = target.copy(status = "revoked"),
                            )
                        }
                    } else if (isPro) {
                        // The live message is not added to the searched timeline. Instead, the
                        // window is marked as having more messages after it.
                        searchHasMoreAfter.value = true
                    }
                    // Search-window events never reach the refresh path below.
                    return
                }
                // Only one SSE-triggered refresh runs at a time.
                if (sseRefreshInFlight.value) return
                // The flag is set before launching, so a second event that arrives before the
                // coroutine starts is already rejected by the check above.
                sseRefreshInFlight.value = true
                scope.launch {
                    try {
                        // A revoke and a new message both go through the SSE refresh, which
                        // tells them apart by the event type.
                        chatDetailSseRefresh(
                            event, repository, chatOid, lifecycleOwner, listState, activeMessageLoadCount,
                            searchLoadToken, searchWindowActive, liveTimeline, app, hasMoreHistory,
                            unreadReadBarrierOid, unreadMarkerMsgOid, initialUnreadCount, showUnreadButton,
                            sessionOutgoingClientIds, myUserOid, messages, scope, sseRefreshInFlight,
                        )
                    } catch (e: Exception) {
                        // Failures are logged here rather than propagating out of the launched
                        // coroutine.
                        Log.e("ChatDetailScreen", "SSE refresh failed chatOid=$chatOid event=${event.eventType}: ${e.message}", e)
                    } finally {
                        // Clearing the flag in finally keeps a failed or cancelled refresh from
                        // blocking every later refresh.
                        sseRefreshInFlight.value = false
                    }
                }
            }
        }
    }
}
