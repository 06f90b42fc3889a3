package sg.weltevio.next.ui.screens

internal object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, null included, and always returns null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
