/*
 * Reacts to server-sent events by re-fetching data: new or revoked messages force a chat list
 * refresh, a new moment reloads moments, and any other event type is ignored. Each refresh runs as
 * a job in the given scope and is stored in a shared mutable holder, so a newer event can cancel
 * the refresh still pending.
 */
package sg.weltevio.next.ui

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.SSEEvent

internal class GlobalSseCollector(
    private val momentRefreshJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val chatRefreshJob: Ref.ObjectRef<Job?>,
    private val diaryRepository: DiaryRepository,
    private val chatRepository: ChatRepository
) : FlowCollector<SSEEvent> {
    override suspend fun emit(value: SSEEvent) {
        when (value.eventType) {
            "new_msg", "msg_revoked" -> {
                Log.d(
                    "NextApp",
                    "Global SSE: New message received, refreshing chats"
                )
                // Cancelling first means a burst of events leaves only the latest refresh running,
                // so the delayed second fetches don't pile up.
                chatRefreshJob.element?.cancel()
                // Refresh now and once more shortly after, to pick up late server-side changes
                chatRefreshJob.element = scope.launch {
                    chatRepository.getChatsV2(forceRefresh = true)
                    delay(500)
                    chatRepository.getChatsV2(forceRefresh = true)
                }
            }

            "new_moment" -> {
                Log.d(
                    "NextApp",
                    "Global SSE: New moment received, refreshing moments"
                )
                // Same cancel-then-relaunch pattern as for chats, using its own job holder so the
                // two refreshes never cancel each other.
                momentRefreshJob.element?.cancel()
                momentRefreshJob.element = scope.launch {
                    diaryRepository.listMomentsV2(0)
                    delay(500)
                    diaryRepository.listMomentsV2(0)
                }
            }
        }
    }
}
