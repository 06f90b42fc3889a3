/*
 * Holds one chat message as its JSON fields and converts it to the domain ChatMessage, filling
 * defaults where fields arrive null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import sg.weltevio.next.domain.model.ChatMessage

data class ChatMessageDto(
    val oid: String,
    val type: String,
    val preview: String?,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("user_oid") val userOid: String?,
    val text: String?,
    val payload: Map<String, Any>?,
    val status: String? = "visible",
    @SerializedName("created_at_ms") val createdAtMilliseconds: Long? = null
) {
    fun toDomain(): ChatMessage {
        // created_at_ms wins when present; otherwise created_at is multiplied by 1000, so 5 gives
        // Date(5000). A null userOid becomes "" and a null status becomes "visible".
        return ChatMessage(
            oid = oid,
            type = type,
            preview = preview,
            createdAt = Date(createdAtMilliseconds ?: (createdAt * 1000L)),
            userOid = userOid ?: "",
            text = text,
            payload = payload,
            status = status ?: "visible"
        )
    }
}
