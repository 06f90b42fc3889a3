package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.ChatUserUpdate

data class ChatUserUpdateDto(
    val oid: String,
    val name: String? = null,
    val gender: String? = null,
    @SerializedName("avatar_path") val avatarPath: String?,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null,
    @SerializedName("last_published_at") val lastPublishedAt: Long,
    val remark: String? = null
) {
    /**
     * The owner comes from the caller, not the payload. oid and lastPublishedAt pass through
     * unconverted, and a null name or gender becomes "".
     */
    fun toDomain(ownerId: String): ChatUserUpdate {
        return ChatUserUpdate(
            oid = oid,
            ownerId = ownerId,
            name = name ?: "",
            gender = gender ?: "",
            avatarPath = avatarPath,
            avatarFrameId = avatarFrameId,
            lastPublishedAt = lastPublishedAt,
            remark = remark
        )
    }
}
