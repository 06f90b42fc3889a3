package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.LitOnlySummary

/**
 * Sealed row type for the chat list.
 * Both normal chats and Lit-Only summary rows share the same list.
 */
sealed interface ChatListRow {
    /**
     * Data classes give rows value equality, so identical chats compare equal.
     */
    data class ChatItem(val chat: Chat) : ChatListRow
    data class LitOnlyItem(val summary: LitOnlySummary) : ChatListRow
}
