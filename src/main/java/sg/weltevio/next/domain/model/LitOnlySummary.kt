/*
 * Summarizes lit-only state: whether any items exist, the unread count, and the latest chat.
 */
package sg.weltevio.next.domain.model

data class LitOnlySummary(
    val hasItems: Boolean = false,
    val unreadCount: Int = 0,
    val latestChat: Chat? = null
)
