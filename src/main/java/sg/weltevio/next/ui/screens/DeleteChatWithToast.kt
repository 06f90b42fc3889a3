/*
 * Deletes the row's chat, toasts any failure, and returns whether the deletion succeeded.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import sg.weltevio.next.data.repository.ChatRepository

internal suspend fun deleteChatWithToast(repository: ChatRepository, row: ChatListRow, context: Context): Boolean {
    val remote = repository.deleteChat((row as ChatListRow.ChatItem).chat.oid).onFailure {
        // Uses fixed fallback text when the error carries no message.
        Toast.makeText(context, it.message ?: "删除失败", Toast.LENGTH_SHORT).show()
    }
    return remote.isSuccess
}
