package sg.weltevio.next.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : kotlin.jvm.internal.Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Same index rule as the key lambda: an index outside items makes get throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
