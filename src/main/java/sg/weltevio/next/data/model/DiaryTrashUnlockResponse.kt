/*
 * Unlock reply with an access token that defaults to null; expires_in defaults to zero.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryTrashUnlockResponse(
    val error: Int,
    val msg: String,
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Int = 0
)
