/*
 * Parses a lit-only summary whose fields default to false, 0 and null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.LitOnlySummary

data class LitOnlySummaryDto(
    @SerializedName("has_items")
    val hasItems: Boolean = false,
    @SerializedName("unread_count")
    val unreadCount: Int = 0,
    @SerializedName("latest_chat")
    val latestChat: ChatDto? = null
) {
    /**
     * ownerId only reaches the chat conversion, and a missing latest chat stays null.
     */
    fun toDomain(ownerId: String) = LitOnlySummary(
        hasItems,
        unreadCount,
        latestChat?.toDomain(ownerId)
    )
}
