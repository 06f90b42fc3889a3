package sg.weltevio.next.ui.screens

/**
 * Adapts an index-and-item key function to take just the index. The index must lie within items.
 */
private class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
