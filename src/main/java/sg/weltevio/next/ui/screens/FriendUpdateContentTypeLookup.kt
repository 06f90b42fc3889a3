/*
 * Adapts a per-item content type function to the index form a lazy list asks for, looking the item
 * up in items.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.ChatUserUpdate

class FriendUpdateContentTypeLookup(
    private val contentType: (ChatUserUpdate) -> Any?,
    private val items: List<ChatUserUpdate>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
