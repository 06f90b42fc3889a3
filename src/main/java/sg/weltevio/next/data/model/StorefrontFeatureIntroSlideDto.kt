/*
 * One intro slide where every field is optional; the JSON keys index_label and pro_value map to
 * camelCase properties.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class StorefrontFeatureIntroSlideDto(
    @SerializedName("index_label") val indexLabel: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerializedName("pro_value") val proValue: String? = null,
    val visual: String? = null,
)
