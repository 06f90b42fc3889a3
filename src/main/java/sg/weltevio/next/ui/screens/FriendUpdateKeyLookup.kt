/*
 * Maps a lazy list index to the key of the friend update at that position, using the given key
 * function.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.ChatUserUpdate

class FriendUpdateKeyLookup(
    private val key: (ChatUserUpdate) -> Any,
    private val items: List<ChatUserUpdate>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
