/*
 * Splash ad settings parsed from JSON; enabled and probability default to on and 1.0, cooldowns
 * and codeId to null.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

data class SplashAdConfig(
    val enabled: Boolean = true,
    val probability: Float = 1.0f,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int? = null,
    @SerializedName("cooldown_count") val cooldownCount: Int? = null,
    @SerializedName("code_id") val codeId: String? = null
)
