/*
 * Result of a product action: status code, message, and an updated count that defaults to zero.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ProductActionResponse(
    val error: Int,
    val msg: String,
    @SerializedName("updated_count") val updatedCount: Int = 0
)
