/*
 * Holds optional per-user limits parsed by Gson from snake_case keys; a missing key leaves null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class UserEntitlementsDto(
    @SerializedName("voice_max_seconds")
    val voiceMaxSeconds: Int? = null,
    @SerializedName("avatar_frames")
    val avatarFrames: Int? = null
)
