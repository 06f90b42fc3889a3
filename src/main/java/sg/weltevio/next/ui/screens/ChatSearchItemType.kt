/*
 * Returns null for every index after reading it from the list.
 */
package sg.weltevio.next.ui.screens

internal class ChatSearchItemType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
