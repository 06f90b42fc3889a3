package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.MessageWindow

/**
 * The flags report whether more messages exist before or after this window.
 */
data class MessageWindowDto(
    @SerializedName("anchor_oid") val anchorOid: String?,
    @SerializedName("has_more_before") val hasMoreBefore: Boolean,
    @SerializedName("has_more_after") val hasMoreAfter: Boolean,
    val messages: List<MessageDto>
) {
    fun toDomain(): MessageWindow = MessageWindow(
        anchorOid = anchorOid,
        hasMoreBefore = hasMoreBefore,
        hasMoreAfter = hasMoreAfter,
        messages = messages.map { it.toDomain() }
    )
}
