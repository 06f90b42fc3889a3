/*
 * Sends an unblock request for one user and keeps the in-flight flag and the block flags in step
 * with it.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.ChatRepository

suspend fun unblockChatUser(
    repository: ChatRepository,
    targetUserOid: String,
    isUnblocking: MutableState<Boolean>,
    context: Context,
    iBlocked: MutableState<Boolean>,
    isBlocked: MutableState<Boolean>,
) {
    // Set before the request, so the confirm button is disabled and ignores taps while the request
    // runs.
    isUnblocking.value = true
    repository.unblockUser(targetUserOid)
        .onSuccess {
            Toast.makeText(context, "已解除拉黑", Toast.LENGTH_SHORT).show()
            // Both block flags are cleared only on success, so a failed request leaves the blocked
            // view as it was.
            iBlocked.value = false
            isBlocked.value = false
        }
        .onFailure { error ->
            Toast.makeText(context, "解除拉黑失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
    isUnblocking.value = false
}
