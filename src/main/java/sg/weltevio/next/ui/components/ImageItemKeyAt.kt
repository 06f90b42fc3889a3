/*
 * Adapts a key function of index and item into an index-only lookup.
 */
package sg.weltevio.next.ui.components

internal class ImageItemKeyAt(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = key(index, items[index])
}
