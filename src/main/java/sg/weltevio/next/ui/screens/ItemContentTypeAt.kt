package sg.weltevio.next.ui.screens

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result means no type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
