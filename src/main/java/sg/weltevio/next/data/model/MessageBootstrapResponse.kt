package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.MessageBootstrap

/** Response carrying the initial message windows of a conversation. */
data class MessageBootstrapResponse(
    val error: Int,
    val msg: String,
    @SerializedName("latest_window") val latestWindow: MessageWindowDto,
    @SerializedName("unread_window") val unreadWindow: MessageWindowDto,
    @SerializedName("last_read_message_oid") val lastReadMessageOid: String?,
    @SerializedName("unread_count") val unreadCount: Int,
    // Block state; nullable so a missing value maps to "not blocked".
    @SerializedName("is_blocked")  val isBlocked: Boolean? = null,
    @SerializedName("i_blocked")   val iBlocked: Boolean? = null,
    @SerializedName("they_blocked") val theyBlocked: Boolean? = null
) {
    /**
     * Each block flag is copied on its own, so isBlocked is never derived from the other two. For
     * example, a response carrying only i_blocked=true yields iBlocked true, isBlocked false and
     * theyBlocked false.
     */
    fun toDomain() = MessageBootstrap(
        latestWindow = latestWindow.toDomain(),
        unreadWindow = unreadWindow.toDomain(),
        lastReadMessageOid = lastReadMessageOid,
        unreadCount = unreadCount,
        isBlocked  = isBlocked  ?: false,
        iBlocked   = iBlocked   ?: false,
        theyBlocked = theyBlocked ?: false,
    )
}
