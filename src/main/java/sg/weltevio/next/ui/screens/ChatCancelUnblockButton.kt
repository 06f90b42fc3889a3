/*
 * Renders the dismiss action of the unblock confirmation, which only clears the flag that shows
 * it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatCancelUnblockButton(
    showUnblockConfirm: MutableState<Boolean>,
) {
    TextButton(onClick = { showUnblockConfirm.value = false }) {
        Text("取消")
    }
}
