/*
 * Suspends while the repository opens a chat with the user and holds the opening flag true for
 * that call. On success it launches the chat detail screen; on failure it shows a short toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.repository.ChatRepository

internal suspend fun openChat(
    chatRepository: ChatRepository,
    userOid: String,
    isOpeningChatState: MutableState<Boolean>,
    context: Context
) {
    isOpeningChatState.value = true
    val result = chatRepository.openChat(userOid)
    isOpeningChatState.value = false
    result.onSuccess { chat -> ChatDetailActivity.open(context, chat.oid) }
    result.onFailure {
        Toast.makeText(context, "无法开启会话：${it.message}", Toast.LENGTH_SHORT).show()
    }
}
