package sg.weltevio.next.ui.screens

// Default content type for list items: none.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null type.
     */
    override fun invoke(item: Any?) = null
}
