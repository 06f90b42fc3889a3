/*
 * Marks a draft as pending discard in shared state, then clears input focus and hides the soft
 * keyboard.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private class DiscardDraftHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val feedbackDraftToDiscard: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(draftOid: String) {
        feedbackDraftToDiscard.value = draftOid
        focusManager.clearFocus()
        // With a null keyboard controller, only focus is cleared.
        keyboardController?.hide()
    }
}
