package sg.weltevio.next.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same index mapping as the key; null means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
