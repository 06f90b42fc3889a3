package sg.weltevio.next.ui.components

private class IndexedItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // All items share the default content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its result is discarded.
        items[index]
        return null
    }
}
