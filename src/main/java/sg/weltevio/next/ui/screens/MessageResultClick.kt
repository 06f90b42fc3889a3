/*
 * Click handler for a message search match: it clears focus and hides the keyboard, then prefers
 * onNavigateToMessage, which receives the full match.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import sg.weltevio.next.data.repository.ChatSearchMessageMatch

internal class MessageResultClick(
    private val onNavigateToMessage: ((ChatSearchMessageMatch) -> Unit)?,
    private val result: ChatSearchMessageMatch,
    private val onNavigateToChat: (String) -> Unit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        keyboardController?.hide()
        // When no message-level navigation is given, it falls back to opening the match's chat by
        // chatOid.
        if (onNavigateToMessage != null) {
            onNavigateToMessage(result)
        } else {
            onNavigateToChat(result.chatOid)
        }
    }
}
