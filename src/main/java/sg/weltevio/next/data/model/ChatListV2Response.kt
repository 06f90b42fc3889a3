/*
 * Server reply for the second chat list format, which adds a mode, a lit-only summary and lists of
 * pinned and folded chat oids.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * mode is normal when built without one, and the added lists may be null.
 */
data class ChatListV2Response(
    val error: Int,
    val msg: String,
    val mode: String = "normal",
    val chats: List<ChatDto>,
    val updates: List<ChatUserUpdateDto>? = null,
    @SerializedName("lit_only_summary") val litOnlySummary: LitOnlySummaryDto? = null,
    @SerializedName("pinned_chat_oids") val pinnedChatOids: List<String>? = null,
    @SerializedName("folded_chat_oids") val foldedChatOids: List<String>? = null
)
