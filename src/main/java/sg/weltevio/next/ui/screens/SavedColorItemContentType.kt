/*
 * Maps a lazy-list index to a content type by applying contentType to the item at that index.
 */
package sg.weltevio.next.ui.screens

internal class SavedColorItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(
        items[p1]
    )
}
