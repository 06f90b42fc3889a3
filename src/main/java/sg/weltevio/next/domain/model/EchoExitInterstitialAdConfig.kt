package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Echo 退出插屏广告配置
 */
data class EchoExitInterstitialAdConfig(
    val enabled: Boolean = false,
    val probability: Float = 1f,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int? = null,
    @SerializedName("exit_count") val exitCount: Int = 1,
    @SerializedName("code_id") val codeId: String? = null
)
