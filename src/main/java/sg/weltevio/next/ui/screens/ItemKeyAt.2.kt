package sg.weltevio.next.ui.screens

private data class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns an item-based key into an index-based one; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
