/*
 * Maps a lazy-list index to a key by applying key to the item at that index.
 */
package sg.weltevio.next.ui.screens

internal class SavedColorItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(
        items[p1]
    )
}
