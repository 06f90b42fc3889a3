/*
 * Dismisses a pending comment deletion by clearing the shared pendingDeleteComment state; the
 * button is disabled while isDeletingComment is true.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import sg.weltevio.next.domain.model.Comment

internal class CancelCommentButton(
    private val isDeletingComment: MutableState<Boolean>,
    private val pendingDeleteComment: MutableState<Comment?>,
) {
    @Composable
    operator fun invoke() {
        // Reading isDeletingComment here makes the button recompose and re-enable once the delete
        // flow resets it to false.
        val enabled = !isDeletingComment.value
        TextButton(
            onClick = {
                pendingDeleteComment.value = null
            },
            enabled = enabled,
        ) {
            Text("取消")
        }
    }
}
