package sg.weltevio.next.data.model

/**
 * 上传头像响应
 */
data class UploadAvatarResponse(
    val error: Int,
    val msg: String,
    val avatar: AvatarDto?
)
