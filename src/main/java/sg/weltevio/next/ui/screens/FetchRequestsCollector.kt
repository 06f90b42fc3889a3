/*
 * Collects friend-request fetch results into Compose state. A success replaces the list, and a
 * failure shows a short toast with the error message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import sg.weltevio.next.data.model.FriendRequestItem

internal class FetchRequestsCollector(
    private val requests: MutableState<List<FriendRequestItem>>,
    private val context: Context,
    private val isLoading: MutableState<Boolean>
) : FlowCollector<Result<List<FriendRequestItem>>> {
    override suspend fun emit(value: Result<List<FriendRequestItem>>) {
        if (value.isSuccess) {
            requests.value = value.getOrThrow()
        }
        value.exceptionOrNull()?.let {
            Toast.makeText(context, "加载请求失败: ${it.message}", Toast.LENGTH_SHORT).show()
        }
        // This is reset after every emission, success or failure, so a failed fetch also ends the
        // loading state.
        isLoading.value = false
    }
}
