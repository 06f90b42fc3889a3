/*
 * Interstitial ad settings whose snake_case JSON keys map through Gson annotations; the cooldown
 * and code id may be absent.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

data class InterstitialAdConfig(
    val enabled: Boolean = true,
    val probability: Float = 1.0f,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int? = null,
    @SerializedName("pull_count") val pullCount: Int = 3,
    @SerializedName("code_id") val codeId: String? = null,
)
