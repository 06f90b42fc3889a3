package sg.weltevio.next.ui.screens

/**
 * Maps every item, including null, to a null key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
