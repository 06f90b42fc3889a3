/*
 * Returns key(index, item) for the item at each index as that item's key.
 */
package sg.weltevio.next.ui.components

private class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
