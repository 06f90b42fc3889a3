package sg.weltevio.next.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an item-based key into an index-based one; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
