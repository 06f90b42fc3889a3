/*
 * Waits 100 ms, then focuses the editor and shows the soft keyboard when a controller exists.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.delay

internal suspend fun focusEditorAfterDelay21(
    focusRequester: FocusRequester
    , keyboardController: SoftwareKeyboardController?
) {
    // delay is cancellable, so cancelling the caller here skips focusing.
    delay(100)
    focusRequester.requestFocus()
    keyboardController?.show()
}
