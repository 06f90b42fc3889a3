/*
 * Pointer-input handler that clears focus on any tap within its area, for example to drop focus
 * from a text field.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private class FocusClearOnTap(
    private val focusManager: FocusManager,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = {
                focusManager.clearFocus()
            },
        )
    }
}
