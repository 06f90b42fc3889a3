package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.domain.model.User

/**
 * DTO for a comment from the backend.
 */
data class CommentDto(
    val oid: String? = null,
    @SerializedName("user_oid") val userOid: String,
    @SerializedName("user_name") val userName: String,
    val content: String,
    val visibility: String? = null,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("avatar_path") val avatarPath: String?,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null,
    @SerializedName("reply_to_comment_oid") val replyToCommentOid: String? = null,
    @SerializedName("reply_to_user_oid") val replyToUserOid: String? = null,
    @SerializedName("reply_to_user_name") val replyToUserName: String? = null,
    @SerializedName("reply_to_content") val replyToContent: String? = null
) {
    // createdAt is in seconds
    fun toDomain(): Comment = Comment(
        oid = oid ?: "",
        user = User(
            oid = userOid,
            name = userName,
            gender = "U",
            phoneE164 = "",
            friends = 0
        ),
        content = content,
        visibility = visibility ?: "public",
        createdAt = Date(createdAt * 1000),
        avatarPath = avatarPath,
        avatarFrameId = avatarFrameId,
        replyToCommentOid = replyToCommentOid,
        replyToUserOid = replyToUserOid,
        replyToUserName = replyToUserName,
        replyToContent = replyToContent
    )
}
