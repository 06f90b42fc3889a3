/*
 * Comparison section toggled by visible, which defaults to true, with an optional title and
 * expand_label and collapse_label texts.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class StorefrontFreeCompareDto(
    val visible: Boolean = true,
    val title: String? = null,
    @SerializedName("expand_label") val expandLabel: String? = null,
    @SerializedName("collapse_label") val collapseLabel: String? = null,
)
