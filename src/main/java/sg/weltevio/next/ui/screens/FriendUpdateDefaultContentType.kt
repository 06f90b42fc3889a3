/*
 * Content type function that returns null for every friend update, so no item differs by type.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.ChatUserUpdate

object FriendUpdateDefaultContentType : (ChatUserUpdate) -> Nothing? {
    override fun invoke(item: ChatUserUpdate) = null
}
