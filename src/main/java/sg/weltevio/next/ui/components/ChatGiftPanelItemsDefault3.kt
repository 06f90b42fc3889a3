/*
 * Maps an index to contentType(items[i]), and an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package sg.weltevio.next.ui.components

class ChatGiftPanelItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
