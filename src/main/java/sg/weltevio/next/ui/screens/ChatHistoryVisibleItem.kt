/*
 * Holds a visible history item's optional key and its offset.
 */
package sg.weltevio.next.ui.screens

internal data class ChatHistoryVisibleItem(
    val key: String?,
    val offset: Int,
)
