/*
 * Holds one sellable item as decoded from JSON by Gson, with @SerializedName mapping snake_case
 * keys onto camelCase properties.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Price, currency, platform, channel and identity fields have no defaults; display is an untyped
 * map whose numeric values Gson yields as Double by default, so readers must cast.
 */
data class GiftProductDto(
    val storefront: String,
    val sku: String,
    @SerializedName("product_type") val productType: String,
    @SerializedName("billing_mode") val billingMode: String,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val badge: String? = null,
    @SerializedName("quantity_label") val quantityLabel: String? = null,
    @SerializedName("cta_label") val ctaLabel: String? = null,
    val display: Map<String, Any?> = emptyMap(),
    @SerializedName("resource_type") val resourceType: String? = null,
    @SerializedName("is_giftable") val isGiftable: Boolean = false,
    @SerializedName("amount_minor") val amountMinor: Int,
    val currency: String,
    val platform: String,
    val channel: String
)
