/*
 * Turns an item-based contentType function into an index-based one by reading items[index] first.
 */
package sg.weltevio.next.ui.components

private class AvatarFrameItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
