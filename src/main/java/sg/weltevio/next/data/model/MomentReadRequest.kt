/*
 * Request body carrying an oid, a diary oid and a matched diary oid under snake_case JSON keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class MomentReadRequest(
    val oid: String,
    @SerializedName("diary_oid") val diaryOid: String,
    @SerializedName("matched_diary_oid") val matchedDiaryOid: String
)
