package sg.weltevio.next.ui.screens

// Maps a list index to the item key produced by the given key function.
class FriendListItemsKey(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : Function1<Int, Any> {
	/**
	 * An idx outside items throws IndexOutOfBoundsException.
	 */
	override fun invoke(idx: Int): Any {
		return key(items[idx])
	}
}
