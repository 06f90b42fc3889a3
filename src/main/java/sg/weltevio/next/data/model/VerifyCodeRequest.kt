package sg.weltevio.next.data.model

/**
 * 验证码校验请求 DTO
 */
data class VerifyCodeRequest(
    val phone: String,
    val code: String
)
