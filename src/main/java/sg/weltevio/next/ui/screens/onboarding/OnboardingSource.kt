package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.annotations.SerializedName

/** One onboarding source option, optionally allowing a detail text with
 *  [detailPlaceholder] as its placeholder. */
data class OnboardingSource(
    val key: String = "",
    val label: String = "",
    @SerializedName("allow_detail") val allowDetail: Boolean = false,
    @SerializedName("detail_placeholder") val detailPlaceholder: String = "",
)
