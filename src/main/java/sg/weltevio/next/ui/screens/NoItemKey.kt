package sg.weltevio.next.ui.screens

// Default content type: every item maps to null.
private object NoItemKey : Function1<Any?, Any?> {
    /**
     * Returns null for any argument, so items are not told apart by type.
     */
    override fun invoke(it: Any?): Any? = null
}
