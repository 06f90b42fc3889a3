/*
 * Turns an item-based key function into an index-based one over items.
 */
package sg.weltevio.next.ui.screens

internal class KeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
