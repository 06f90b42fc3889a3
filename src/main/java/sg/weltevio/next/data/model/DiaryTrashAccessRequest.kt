/*
 * Request body holding one access token, which Gson writes as access_token.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryTrashAccessRequest(
    @SerializedName("access_token")
    val accessToken: String,
)
