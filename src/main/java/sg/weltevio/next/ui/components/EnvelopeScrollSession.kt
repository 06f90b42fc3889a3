package sg.weltevio.next.ui.components

/**
 * Scroll position kept for the whole session; an index of -1 means nothing was saved yet.
 */
internal object EnvelopeScrollSession {
    var firstVisibleItemIndex: Int = -1
    var firstVisibleItemScrollOffset: Int = 0

    fun hasSavedPosition(): Boolean = firstVisibleItemIndex >= 0

    /**
     * Saving a negative index makes hasSavedPosition false again, so -1 acts as a reset.
     */
    fun save(index: Int, offset: Int) {
        firstVisibleItemIndex = index
        firstVisibleItemScrollOffset = offset
    }
}
