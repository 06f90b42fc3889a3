/*
 * Hero banner strings, each nullable and defaulting to null; Gson fills activeLabel, inactiveLabel
 * and expiryTemplate from snake_case JSON keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class StorefrontHeroDto(
    val eyebrow: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerializedName("active_label") val activeLabel: String? = null,
    @SerializedName("inactive_label") val inactiveLabel: String? = null,
    @SerializedName("expiry_template") val expiryTemplate: String? = null,
)
