/*
 * Click handler for a chat search result: it clears focus and hides the soft keyboard, then opens
 * the chat by its oid; when the keyboard controller is null, hiding is skipped.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import sg.weltevio.next.domain.model.Chat

internal class ChatResultClick(
    private val onNavigateToChat: (String) -> Unit,
    private val chat: Chat,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        keyboardController?.hide()
        onNavigateToChat(chat.oid)
    }
}
