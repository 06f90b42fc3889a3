/*
 * Adapts an item-based content-type function into an index-based one through items[index].
 */
package sg.weltevio.next.ui.screens

internal class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
