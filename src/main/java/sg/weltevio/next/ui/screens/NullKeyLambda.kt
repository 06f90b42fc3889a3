package sg.weltevio.next.ui.screens

// Default content type for every item: none.
private object NullKeyLambda : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
