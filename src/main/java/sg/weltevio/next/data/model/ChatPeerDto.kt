/*
 * Holds a chat peer's JSON fields, with snake_case keys mapped by SerializedName, and converts
 * them to the domain ChatPeer.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.ChatPeer

data class ChatPeerDto(
    val oid: String,
    val name: String? = null,
    val gender: String? = null,
    val acc: String?,
    @SerializedName("bot_role") val botRole: String? = null,
    @SerializedName("avatar_path") val avatarPath: String?,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null,
    @SerializedName("name_color_id") val nameColorId: String? = null,
    val remark: String? = null,
    @SerializedName("is_pro")
    val isPro: Boolean = false
) {
    fun toDomain(): ChatPeer {
        // The arguments are positional, so their order must follow ChatPeer's constructor, where
        // botRole comes last. A null name or gender becomes "".
        return ChatPeer(oid, name ?: "", gender ?: "", acc, avatarPath, avatarFrameId, nameColorId, remark, isPro, botRole)
    }
}
