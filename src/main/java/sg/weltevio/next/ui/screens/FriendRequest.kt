/*
 * Sends a friend request by code through the repository and shows a short toast with the result,
 * closing the add dialog only on success.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.repository.FriendRepository

internal suspend fun requestFriend(
    repository: FriendRepository,
    code: String,
    context: Context,
    showAddDialog: MutableState<Boolean>,
) {
    // The returned Result fires exactly one of the two handlers below.
    repository.requestFriendByCode(code)
        .onSuccess {
            Toast.makeText(context, "申请已发送", Toast.LENGTH_SHORT).show()
            showAddDialog.value = false
        }
        .onFailure { error ->
            Toast.makeText(context, "发送失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
}
