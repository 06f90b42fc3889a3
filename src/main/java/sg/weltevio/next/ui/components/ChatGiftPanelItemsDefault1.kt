/*
 * Maps any item to null, serving as a default lazy-list content type.
 */
package sg.weltevio.next.ui.components

/** 列表项的默认 contentType：始终为 null。 */
object ChatGiftPanelItemsDefault1 : (Any?) -> Any?{
    override fun invoke(p1: Any?) : Any? {
        return null
    }
}
