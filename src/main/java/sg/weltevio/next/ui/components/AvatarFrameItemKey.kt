/*
 * Turns an item-based key function into an index lookup, so index must lie within items.
 */
package sg.weltevio.next.ui.components

private class AvatarFrameItemKey(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
