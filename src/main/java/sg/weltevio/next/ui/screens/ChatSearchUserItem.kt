/*
 * Renders one chat from search results as a row in a lazy list. It casts the item at the index to
 * a chat, decides the assistant flag and first or last position, and hands a remembered click
 * handler to the row.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.Chat

internal class ChatSearchUserItem(
    private val items: List<Any>,
    private val normalizedQuery: String,
    private val visibleUsers: List<Chat>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onNavigateToChat: (String) -> Unit,
    private val app: NextApplication?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val user = items.get(index) as Chat
        val isAssistantChat = isAssistant(app, user.oid, user.ownerId, user.peerUser)
        val isFirst = index == 0
        // Last is judged against visibleUsers, so with 3 visible users only index 2 is flagged,
        // whatever items holds.
        val isLast = index == visibleUsers.lastIndex
        // Rebuilt only when the user or a callback changes.
        val onClick = remember(focusManager, keyboardController, onNavigateToChat, user) {
            ChatResultClick(onNavigateToChat, user, focusManager, keyboardController)
        }
        SearchUserRow(user, isAssistantChat, normalizedQuery, isFirst, isLast, onClick)
    }
}
