/*
 * Renders the chat-detail top-bar back button, whose click runs exitChatToList with the
 * repository, chat id, coroutine scope, list state and every search-window and timeline state
 * holder this instance was built with.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

internal class ChatDetailScreenContentLambda35_2(private val searchWindowActive: MutableState<Boolean>, private val messages: MutableState<List<Message>>, private val repository: ChatRepository, private val chatOid: String, private val searchAnchorOid: MutableState<String?>, private val scope: CoroutineScope, private val listState: LazyListState, private val isFeedbackAssistant: Boolean, private val onNavigateBack: () -> Unit, private val isPro: Boolean, private val liveMessagesBeforeQuote: MutableState<List<Message>>, private val searchHasMoreAfter: MutableState<Boolean>, private val searchWindowError: MutableState<String?>, private val liveTimeline: MutableState<ChatTimelineWindow?>, private val hasMoreHistory: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The click lambda is cached across recompositions and rebuilt only when one of these ten
        // keys changes; the other five state holders it uses come from the instance that first
        // built it.
        val onClick = remember(searchWindowActive, messages, repository, chatOid, searchAnchorOid, scope, listState, isFeedbackAssistant, onNavigateBack, isPro) {
            {
                // Arguments are positional, so their order must follow exitChatToList's parameter
                // list, which differs from this class's constructor order.
                exitChatToList(
                    repository, chatOid, scope, isFeedbackAssistant, onNavigateBack, isPro,
                    searchWindowActive, liveMessagesBeforeQuote, messages, searchAnchorOid, searchHasMoreAfter,
                    searchWindowError, liveTimeline, hasMoreHistory, listState
                )
            }
        }
        IconButton(onClick = onClick, content = ComposableSingletonsChatDetailScreen.lambda1)
    }
}
