/*
 * Reply to posting a comment: an error code, a message and a nullable comment oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class CommentDiaryResponse(
    val error: Int,
    val msg: String,
    @SerializedName("comment_oid") val commentOid: String?
)
