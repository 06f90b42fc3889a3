/*
 * Maps an index to its item, then to that item's key.
 */
package sg.weltevio.next.ui.screens

private class ChatListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
