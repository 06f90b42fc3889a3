package sg.weltevio.next.ui.screens

// Default key selector: no key for any item
internal object ProposalDetailDefaultKey : (Any?) -> Nothing? {
	/**
	 * Returns null for every item, null items included, and never throws.
	 */
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
