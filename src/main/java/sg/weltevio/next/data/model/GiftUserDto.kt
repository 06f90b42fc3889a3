/*
 * Carries a user's oid and name plus an optional avatar path and frame id.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class GiftUserDto(
    val oid: String,
    val name: String,
    @SerializedName("avatar_path") val avatarPath: String? = null,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null
)
