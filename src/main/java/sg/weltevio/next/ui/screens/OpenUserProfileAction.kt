/*
 * Wraps a friend request so that invoking it passes the sender's oid to the navigation callback.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.FriendRequestItem

class OpenUserProfileAction(
    private val onNavigateToUserProfile: (String) -> Unit,
    private val req: FriendRequestItem
) : () -> Unit {
    override fun invoke() {
        onNavigateToUserProfile(req.fromUser.oid)
    }
}
