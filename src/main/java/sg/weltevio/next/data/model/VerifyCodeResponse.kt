package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * 验证码校验响应 DTO
 */
data class VerifyCodeResponse(
    val error: Int,
    val msg: String,
    val token: String?,
    @SerializedName("user_oid")
    val userOid: String?
)
