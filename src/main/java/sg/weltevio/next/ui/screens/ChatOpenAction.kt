/*
 * Builds a click callback that navigates by oid; the cast runs only when clicked.
 */
package sg.weltevio.next.ui.screens

internal fun chatOpenAction(onNavigateToChat: (String) -> Unit, row: ChatListRow): () -> Unit =
    { onNavigateToChat((row as ChatListRow.ChatItem).chat.oid) }
