package sg.weltevio.next.ui.screens

// Default content type for list items: none.
internal object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, null included, and always returns null, so every item shares the same
     * null type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
