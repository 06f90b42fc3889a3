package sg.weltevio.next.ui.screens

// Maps an item index to the content type of the item at that index
internal class ProposalListContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Index must be within items; a null content type is passed through.
	 */
	override fun invoke(index: Int): Any? =
		contentType.invoke(items[index])
}
