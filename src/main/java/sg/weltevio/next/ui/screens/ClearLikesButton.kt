/*
 * Shows a confirm button that sets the shared clearing flag and then runs clearAllLikes in the
 * given scope. The flag disables the button and switches its label to a busy text until it is
 * reset.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.ChatRepository

@Composable
fun ClearLikesButton(
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    context: Context,
    isClearingLikes: MutableState<Boolean>,
    showClearLikesDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, chatRepository, context) {
            {
                // The flag is set on the click itself, before the coroutine starts, so the button
                // is already disabled while the launch is pending.
                isClearingLikes.value = true
                scope.launch {
                    clearAllLikes(chatRepository, context, isClearingLikes, showClearLikesDialog)
                }
            }
        },
        enabled = !isClearingLikes.value
    ) {
        Text(if (isClearingLikes.value) "处理中…" else "确定")
    }
}
