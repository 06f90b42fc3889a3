/*
 * Builds a no-argument click handler for rejecting one friend request, capturing the request
 * together with the scope, repository, context and shared state that handleRequest receives.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository

class RejectRequestAction(
    private val req: FriendRequestItem,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: FriendRepository,
    private val context: android.content.Context,
    private val remarkTarget: MutableState<FriendRequestItem?>,
    private val isLoading: MutableState<Boolean>,
    private val requests: MutableState<List<FriendRequestItem>>
) : () -> Unit {
    override fun invoke() {
            // Only the "reject" tag sets this apart from AcceptRequestAction and
            // IgnoreRequestAction, so a change to shared behaviour made in handleRequest reaches
            // all three.
            handleRequest(
                coroutineScope = coroutineScope,
                repository = repository,
                context = context,
                remarkTarget = remarkTarget,
                isLoading = isLoading,
                requests = requests,
                req = req,
                action = "reject"
            )
    }
}
