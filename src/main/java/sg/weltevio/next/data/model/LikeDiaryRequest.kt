/*
 * Request body naming a diary by owner oid and diary oid, plus an optional moment oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class LikeDiaryRequest(
    @SerializedName("diary_owner_oid") val diaryOwnerOid: String,
    @SerializedName("diary_oid") val diaryOid: String,
    @SerializedName("moment_oid") val momentOid: String? = null
)
