/*
 * Serialized as access_token and diary_oid, so it pairs an access token with one diary's oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryTrashRestoreRequest(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("diary_oid") val diaryOid: String
)
