/*
 * Renders one message match from search results as a row in a lazy list. Each call casts the item
 * at the index to a message match and decides whether its chat is with an assistant. It also works
 * out whether the row opens or closes the list, then passes a remembered click handler to the row.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatSearchMessageMatch
import sg.weltevio.next.domain.model.Chat

internal class ChatSearchMessageItem(
    private val items: List<Any>,
    private val normalizedQuery: String,
    private val hasMore: Boolean,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onNavigateToMessage: Function1<ChatSearchMessageMatch, Unit>,
    private val onNavigateToChat: (String) -> Unit,
    private val app: NextApplication?,
    private val messageResults: MutableState<List<ChatSearchMessageMatch>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if that slot holds anything other than a message match.
        val match = items.get(index) as ChatSearchMessageMatch
        val isAssistantChat = isAssistant(app, match.chatOid, match.chat?.ownerId, match.peerUser)
        val isFirst = index == 0
        // With 5 results and hasMore false, index 4 is last; with hasMore true, no row is flagged
        // last.
        val isLast = index == messageResults.value.lastIndex && !hasMore
        // Keyed so the handler is rebuilt only when the match or a callback changes.
        val onClick = remember(focusManager, keyboardController, onNavigateToMessage, match, onNavigateToChat) {
            MessageResultClick(onNavigateToMessage, match, onNavigateToChat, focusManager, keyboardController)
        }
        SearchMessageRow(match, isAssistantChat, normalizedQuery, isFirst, isLast, onClick)
    }
}
