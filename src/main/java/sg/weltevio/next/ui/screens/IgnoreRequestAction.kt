/*
 * Builds a no-argument click handler for ignoring one friend request. Because it implements () ->
 * Unit, an instance can be passed wherever a plain lambda callback is expected.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository

class IgnoreRequestAction(
    private val req: FriendRequestItem,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: FriendRepository,
    private val context: android.content.Context,
    private val remarkTarget: MutableState<FriendRequestItem?>,
    private val isLoading: MutableState<Boolean>,
    private val requests: MutableState<List<FriendRequestItem>>
) : () -> Unit {
    override fun invoke() {
            // The three state holders are passed on as the same objects, so any change made
            // through them is visible to every composable that reads those holders.
            handleRequest(
                coroutineScope = coroutineScope,
                repository = repository,
                context = context,
                remarkTarget = remarkTarget,
                isLoading = isLoading,
                requests = requests,
                req = req,
                action = "ignore"
            )
    }
}
