package sg.weltevio.next.ui.screens

/**
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?>
{
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
