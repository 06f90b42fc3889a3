package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository

/**
 * Keyed by the sender's oid, not the request's. Toast needs a main-thread caller.
 */
internal suspend fun saveFriendRemark(repository: FriendRepository, pending: FriendRequestItem, value: String, context: Context) {
    val result = repository.setFriendRemark(pending.fromUser.oid, value)
    if (result.isSuccess) {
        Toast.makeText(context, "备注已保存", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { Toast.makeText(context, "保存备注失败: ${it.message}", Toast.LENGTH_SHORT).show() }
}
