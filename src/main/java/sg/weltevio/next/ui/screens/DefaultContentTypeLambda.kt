package sg.weltevio.next.ui.screens

/** LazyListScope `items` default content-type callback: returns null for every item. */
internal object DefaultContentTypeLambda : (Any) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any): Any? = null
}
