package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

/**
 * The backend's per-request ad placement payload. Any field may be missing on the wire,
 * so every field carries a safe default.
 */
data class AdDecision(
    @SerializedName("should_show") val shouldShow: Boolean = false,
    val placement: String? = null,
    val network: String = "pangle",
    @SerializedName("ad_type") val adType: String = "feed",
    @SerializedName("aspect_ratio") val aspectRatio: Float? = null,
    @SerializedName("code_id") val codeId: String? = null,
    @SerializedName("request_id") val requestId: String? = null,
    val reason: String = "",
) {
    /**
     * Exact, case-sensitive match. A missing `ad_type` defaults to feed, so it never reads as a
     * banner.
     */
    val isBanner: Boolean get() = adType == TYPE_BANNER

    /**
     * The banner aspect ratio coerced to a usable positive value: a missing or non-positive
     * wire value falls back to [DEFAULT_BANNER_ASPECT_RATIO].
     */
    val resolvedBannerAspectRatio: Float
        get() = aspectRatio?.takeIf { it > 0f } ?: DEFAULT_BANNER_ASPECT_RATIO

    companion object {
        /**
         * Wire values of `ad_type`. Any other value, including unknown ones, leaves isBanner
         * false.
         */
        const val TYPE_FEED = "feed"
        const val TYPE_BANNER = "banner"

        /**
         * Banner aspect ratio used when the backend omits or zeroes `aspect_ratio`.
         */
        const val DEFAULT_BANNER_ASPECT_RATIO = 2f
    }
}
