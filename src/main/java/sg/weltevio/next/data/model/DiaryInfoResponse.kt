/*
 * Result of a diary lookup: an error code, a message, and a nullable diary, likes list and
 * comments list.
 */
package sg.weltevio.next.data.model

data class DiaryInfoResponse(
    val error: Int,
    val msg: String,
    val diary: DiaryDto?,
    val likes: List<LikeDto>?,
    val comments: List<CommentDto>?,
)
