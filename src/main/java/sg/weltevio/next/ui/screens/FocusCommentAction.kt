/*
 * Moves focus to the comment field and shows the software keyboard, only when a reply target is
 * set; being suspend, it runs in a coroutine.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.delay

import sg.weltevio.next.ui.components.CommentComposer

private class FocusCommentAction(
    private val commentFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val replyTarget: MutableState<CommentComposer?>,
) {
    suspend operator fun invoke() {
        if (replyTarget.value == null) return
        delay(120)
        commentFocusRequester.requestFocus()
        // A null keyboard controller skips only the keyboard; focus is still requested.
        keyboardController?.show()
    }
}
