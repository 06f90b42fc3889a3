/*
 * Holds unlock settings as Gson reads them from snake_case JSON keys; each field is nullable and
 * defaults to null, so a missing key leaves null rather than failing.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

data class ResourceUnlockConfig(
    @SerializedName("video_enabled") val videoEnabled: Boolean? = null,
    @SerializedName("purchase_enabled") val purchaseEnabled: Boolean? = null,
    @SerializedName("option_order") val optionOrder: String? = null,
    @SerializedName("default_option") val defaultOption: String? = null,
    @SerializedName("video_type") val videoType: String? = null,
    @SerializedName("unlock_count") val unlockCount: Int? = null,
    @SerializedName("interstitial_code_id") val interstitialCodeId: String? = null,
)
