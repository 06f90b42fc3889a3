package sg.weltevio.next.ui.screens

/**
 * Maps a list index to the content type of the item at that index; the index must be within items.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?>
{
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
