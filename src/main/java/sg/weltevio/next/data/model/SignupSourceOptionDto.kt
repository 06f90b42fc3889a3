/*
 * Gson model of one signup source option; snake_case JSON names map through SerializedName, and
 * allowDetail defaults to false.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class SignupSourceOptionDto(
    val key: String? = null,
    val label: String? = null,
    @SerializedName("allow_detail") val allowDetail: Boolean = false,
    @SerializedName("detail_placeholder") val detailPlaceholder: String? = null
)
