package sg.weltevio.next.ui.screens

// Maps an item index to the key of the item at that index
internal class ProposalListItemKeyAt(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	/**
	 * Index must be within items, or the list read throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any =
		key.invoke(items[index])
}
