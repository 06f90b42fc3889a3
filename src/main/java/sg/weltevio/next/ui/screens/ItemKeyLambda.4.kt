package sg.weltevio.next.ui.screens

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
