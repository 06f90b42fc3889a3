package sg.weltevio.next.ui.screens

private data class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns an item-based content type into an index-based one; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
