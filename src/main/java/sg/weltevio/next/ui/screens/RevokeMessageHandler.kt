/*
 * Wraps revokeMessage as a (Message) -> Unit callback: the constructor captures the scope,
 * repository, chat id, user id and shared Compose state, and each invoke forwards all of them
 * along with the chosen message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

internal class RevokeMessageHandler(
    private val scope: CoroutineScope,
    private val revokedEditableTexts: SnapshotStateMap<String, String>,
    private val repository: ChatRepository,
    private val chatOid: String,
    private val context: Context,
    private val myUserOid: String?,
    private val messages: MutableState<List<Message>>,
    private val replyToMessage: MutableState<Message?>,
    private val searchWindowActive: MutableState<Boolean>,
    private val liveTimeline: MutableState<ChatTimelineWindow?>,
) : (Message) -> Unit {
    /**
     * The state holders are passed by reference, so revokeMessage sees their values at call time,
     * and myUserOid is forwarded as it is, even when null.
     */
    override fun invoke(it: Message) {
        revokeMessage(
            scope, revokedEditableTexts, repository, chatOid, context, myUserOid,
            messages, replyToMessage, searchWindowActive, liveTimeline, it
        )
    }
}
