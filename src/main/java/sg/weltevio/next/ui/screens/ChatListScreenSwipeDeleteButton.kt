/*
 * Shows the error-coloured Delete action for a swiped chat row. A click hides the confirmation,
 * sets busy and runs onDelete in the caller's scope. A false result animates the row back to
 * Settled, and busy is cleared afterwards whatever happens.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeDeleteButton(
    scope: CoroutineScope,
    onDelete: suspend () -> Boolean,
    confirmingDelete: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    swipeState: AnchoredDraggableState<ChatSwipeState>,
) {
    TextButton(
        onClick = {
            confirmingDelete.value = false
            // Ignore clicks while a delete is still in flight.
            if (busy.value) return@TextButton
            busy.value = true
            scope.launch {
                try {
                    val removed = onDelete()
                    if (!removed) {
                        // Delete was not confirmed; swipe the row back to its resting position.
                        swipeState.animateTo(ChatSwipeState.Settled)
                    }
                } finally {
                    // This runs even when onDelete throws or the coroutine is cancelled, so the
                    // button never stays locked.
                    busy.value = false
                }
            }
        },
        content = { Text("Delete", color = MaterialTheme.colorScheme.error) },
    )
}
