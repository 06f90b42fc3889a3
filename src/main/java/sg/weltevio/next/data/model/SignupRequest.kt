package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：注册请求体。 */
data class SignupRequest(
    val name: String,
    val gender: String,
    val password: String,
    @SerializedName("invite_code")
    val inviteCode: String? = null,
    @SerializedName("signup_source")
    val signupSource: String? = null,
    @SerializedName("signup_source_detail")
    val signupSourceDetail: String? = null
)
