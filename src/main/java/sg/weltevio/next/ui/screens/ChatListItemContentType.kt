/*
 * Turns an item-based content-type function into an index-based one via list lookup.
 */
package sg.weltevio.next.ui.screens

private class ChatListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
