/*
 * Body for posting a diary comment, keyed by owner and diary oid; the reply target and visibility
 * default to null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class CommentDiaryRequest(
    @SerializedName("diary_owner_oid") val diaryOwnerOid: String,
    @SerializedName("diary_oid") val diaryOid: String,
    val content: String,
    @SerializedName("reply_to_comment_oid") val replyToCommentOid: String? = null,
    val visibility: String? = null
)
