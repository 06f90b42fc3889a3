package sg.weltevio.next.ui.screens

/** LazyListScope `items` content-type callback, resolved against [items] by index at call time. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /** The lookup only checks bounds. Every item gets a null content type. */
    constructor(items: List<Any?>) : this({ null }, items)

    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs; null means
     * no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
