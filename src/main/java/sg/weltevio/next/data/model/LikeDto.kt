package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import sg.weltevio.next.domain.model.Like
import sg.weltevio.next.domain.model.User

data class LikeDto(
    val oid: String? = null,
    @SerializedName("user_oid") val userOid: String,
    @SerializedName("user_name") val userName: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("avatar_path") val avatarPath: String?,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null
) {
    /**
     * The User holds only the liker's oid and name, with placeholder gender, avatar and count; the
     * real avatar goes on the Like. createdAt is seconds, e.g. 120 becomes Date(120000)
     * milliseconds.
     */
    fun toDomain(): Like {
        // Create a minimal User object
        val likeUser = User(
            oid = userOid,
            name = userName,
            gender = "U",
            phoneE164 = "",
            avatarPath = "",
            friends = 0
        )

        // createdAt is in seconds
        return Like(
            oid = oid,
            user = likeUser,
            createdAt = Date(createdAt * 1000L),
            avatarPath = avatarPath,
            avatarFrameId = avatarFrameId
        )
    }
}
