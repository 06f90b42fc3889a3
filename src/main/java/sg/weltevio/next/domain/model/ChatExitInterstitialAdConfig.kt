/*
 * Settings for an interstitial ad shown when leaving chats. Gson reads the snake_case keys named
 * below.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

data class ChatExitInterstitialAdConfig(
    val enabled: Boolean = true,
    val probability: Float = 1.0f,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int? = null,
    @SerializedName("exit_count") val exitCount: Int = 3,
    @SerializedName("code_id") val codeId: String? = null
)
