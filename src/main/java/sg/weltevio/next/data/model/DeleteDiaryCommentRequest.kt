/*
 * Gson request body for deleting one comment, identified by both its diary_oid and its
 * comment_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DeleteDiaryCommentRequest(
    @SerializedName("diary_oid")
    val diaryOid: String,
    @SerializedName("comment_oid")
    val commentOid: String
)
