/*
 * Maps a list index to its item's key; bad indices throw.
 */
package sg.weltevio.next.ui.screens

private class ItemsKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
