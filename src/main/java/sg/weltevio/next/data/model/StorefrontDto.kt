/*
 * Storefront payload mapped by Gson; the JSON key config_version fills configVersion, while
 * content, products and balances carry Kotlin defaults.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class StorefrontDto(
    val code: String,
    val locale: String,
    @SerializedName("config_version") val configVersion: Int,
    val content: StorefrontContentDto = StorefrontContentDto(),
    val products: List<StoreProductDto> = emptyList(),
    val balances: Map<String, Int> = emptyMap(),
)
