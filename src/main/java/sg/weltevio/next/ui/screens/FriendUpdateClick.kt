/*
 * Turns a click callback into a no-argument action that passes the update's oid.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.ChatUserUpdate

internal class FriendUpdateClick(
    private val onUserClick: (String) -> Unit,
    private val update: ChatUserUpdate
) : () -> Unit {
    override fun invoke() = onUserClick(update.oid)
}
