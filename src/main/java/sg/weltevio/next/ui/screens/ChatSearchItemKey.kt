/*
 * Adapts a two-argument key function into a per-index lookup over a list.
 */
package sg.weltevio.next.ui.screens

internal class ChatSearchItemKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}
