/*
 * Renders the friend update at a lazy list index as a FriendUpdateItem, with index required to be
 * inside items. Its click handler is remembered, so a new FriendUpdateClick is built only when the
 * callback or update changes.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.domain.model.ChatUserUpdate

class FriendUpdateItemContent(
    private val items: List<ChatUserUpdate>,
    private val onUserClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val update = items[index]
        val onClick = remember(onUserClick, update) { FriendUpdateClick(onUserClick, update) }
        FriendUpdateItem(update = update, onClick = onClick)
    }
}
