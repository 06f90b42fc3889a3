package sg.weltevio.next.ui.screens

/**
 * Adapts an index-and-item key function to take just the index. The index must lie within items.
 */
internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * LazyListScope `items` key callback, resolved against [items] by index at call time. An index
     * outside items throws IndexOutOfBoundsException before key runs.
     */
    constructor(key: (Any?) -> Any?, items: List<Any?>) : this({ _, item -> key(item) }, items)

    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
