/*
 * Holds a message key, list index and scroll offset for restoring history.
 */
package sg.weltevio.next.ui.screens

internal data class ChatHistoryScrollPosition(
    val messageOid: String,
    val index: Int,
    val scrollOffset: Int,
)
