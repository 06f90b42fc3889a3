/*
 * Turns an index into a lazy-list key by applying key to items[i].
 */
package sg.weltevio.next.ui.components

class ChatGiftPanelItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }

}
