package sg.weltevio.next.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : kotlin.jvm.internal.Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a lazy-list index to its item's key. index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
