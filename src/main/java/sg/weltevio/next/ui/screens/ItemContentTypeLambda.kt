package sg.weltevio.next.ui.screens

private class ItemContentTypeLambda(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // The lookup only checks bounds. Every item gets a null content type.
        items[p1]
        return null
    }
}
