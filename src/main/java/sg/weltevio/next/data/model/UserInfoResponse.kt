package sg.weltevio.next.data.model

/**
 * 用户信息响应
 */
data class UserInfoResponse(
    val error: Int,
    val msg: String,
    val user: UserDto?,
    val diaries: List<DiaryDto>
)
