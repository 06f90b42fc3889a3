/*
 * Saves a remark for a user through the repository and reports the outcome with a toast. One
 * overload takes a friend request and only notifies. The other takes a user id and also copies the
 * saved remark into a user state.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.domain.model.User

internal suspend fun saveFriendRemark(repository: FriendRepository, pending: FriendRequestItem, value: String, context: Context) {
    // The remark is stored against the sender of the request, not the request itself.
    val result = repository.setFriendRemark(pending.fromUser.oid, value)
    if (result.isSuccess) {
        Toast.makeText(context, "备注已保存", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { Toast.makeText(context, "保存备注失败: ${it.message}", Toast.LENGTH_SHORT).show() }
}

internal suspend fun saveFriendRemark(
    repository: FriendRepository,
    userOid: String,
    value: String,
    context: Context,
    user: MutableState<User?>,
)  {
    val result = repository.setFriendRemark(userOid, value)
    result.onSuccess {
        Toast.makeText(
            context,
            if (value.isBlank()) "备注已清除" else "备注已保存",
            Toast.LENGTH_SHORT
        ).show()
        // Blank input is kept locally as null, which matches the cleared toast. If the state holds
        // no user, it stays null.
        user.value = user.value?.copy(remark = value.ifBlank { null })
    }
    result.onFailure { e ->
        Toast.makeText(context, "保存备注失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
