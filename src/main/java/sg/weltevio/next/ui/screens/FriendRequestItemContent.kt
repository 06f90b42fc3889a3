/*
 * Renders one row of a lazy friend-request list by looking up the request at the given index and
 * passing it to RequestItem with four remembered click handlers. The accept, ignore and reject
 * handlers share the same scope, repository, context and state holders, while the profile handler
 * needs only the navigation callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository

class FriendRequestItemContent(
    private val items: List<FriendRequestItem>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: FriendRepository,
    private val context: android.content.Context,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val remarkTarget: MutableState<FriendRequestItem?>,
    private val isLoading: MutableState<Boolean>,
    private val requests: MutableState<List<FriendRequestItem>>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and this is the list captured at construction, not the
        // current value of requests.
        val req = items[index]
        sg.weltevio.next.ui.screens.RequestItem(
            req = req,
            onAccept = remember(coroutineScope, repository, context, req) {
                AcceptRequestAction(req, coroutineScope, repository, context, remarkTarget, isLoading, requests)
            },
            onIgnore = remember(coroutineScope, repository, context, req) {
                IgnoreRequestAction(req, coroutineScope, repository, context, remarkTarget, isLoading, requests)
            },
            onReject = remember(coroutineScope, repository, context, req) {
                RejectRequestAction(req, coroutineScope, repository, context, remarkTarget, isLoading, requests)
            },
            onUserClick = remember(onNavigateToUserProfile, req) {
                OpenUserProfileAction(onNavigateToUserProfile, req)
            }
        )
    }
}
