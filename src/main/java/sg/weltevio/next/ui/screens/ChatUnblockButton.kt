/*
 * Renders the confirm action of the unblock dialog. It closes the dialog, checks the peer's oid
 * and the in-flight flag, and then launches unblockChatUser in the given scope.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Chat

@Composable
fun ChatUnblockButton(
    chatInfo: MutableState<Chat?>,
    context: Context,
    scope: CoroutineScope,
    repository: ChatRepository,
    showUnblockConfirm: MutableState<Boolean>,
    isUnblocking: MutableState<Boolean>,
    iBlocked: MutableState<Boolean>,
    isBlocked: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showUnblockConfirm.value = false
            val trgOid = chatInfo.value?.peerUser?.oid
            if (trgOid.isNullOrEmpty()) {
                Toast.makeText(context, "用户信息获取失败", Toast.LENGTH_SHORT).show()
                return@TextButton
            }
            if (isUnblocking.value) return@TextButton

            scope.launch {
                unblockChatUser(repository, trgOid, isUnblocking, context, iBlocked, isBlocked)
            }
        },
        enabled = !isUnblocking.value,
    ) {
        Text("解除拉黑")
    }
}
