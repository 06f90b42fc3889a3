/*
 * Holds one chat entry as Gson reads it from snake_case JSON keys, and turns it into the domain
 * Chat using an owner id that the caller supplies.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.Chat

data class ChatDto(
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("peer_user") val peerUser: ChatPeerDto,
    @SerializedName("last_message") val lastMessage: ChatMessageDto?,
    @SerializedName("last_read_message_oid") val lastReadMessageOid: String?,
    val unread: Boolean,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("is_blocked") val isBlocked: Boolean? = null,
    @SerializedName("i_blocked") val iBlocked: Boolean? = null,
    @SerializedName("they_blocked") val theyBlocked: Boolean? = null,
    @SerializedName("is_lit_only") val isLitOnly: Boolean? = null,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("is_muted") val isMuted: Boolean = false,
    @SerializedName("pinned_at") val pinnedAt: Long? = null
) {
    /**
     * Arguments go to Chat by position, so their order must match Chat's constructor. The
     * timestamp comes from the last message's createdAt, or 0 when there is no last message. Block
     * and lit-only flags that are absent become false.
     */
    fun toDomain(ownerId: String): Chat = Chat(
        chatOid,
        ownerId,
        peerUser.toDomain(),
        lastMessage?.toDomain(),
        lastReadMessageOid,
        lastMessage?.createdAt ?: 0L,
        unread,
        unreadCount,
        isBlocked ?: false,
        iBlocked ?: false,
        theyBlocked ?: false,
        isLitOnly ?: false,
        isPinned,
        isMuted,
        pinnedAt
    )
}
