/*
 * Carries the WeChat Pay app payment parameters, each as a string parsed by Gson.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key package, a Kotlin hard keyword, is read into packageValue.
 */
data class WechatPayParamsDto(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    @SerializedName("package")
    val packageValue: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String
)
