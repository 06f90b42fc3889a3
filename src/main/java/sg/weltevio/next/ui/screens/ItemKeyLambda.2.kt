package sg.weltevio.next.ui.screens

/** LazyListScope `items` key callback, resolved against [items] by index at call time. */
internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
