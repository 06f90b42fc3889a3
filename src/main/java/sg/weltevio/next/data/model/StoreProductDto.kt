/*
 * Holds one store product read from JSON by Gson, with snake_case keys mapped to Kotlin names
 * through SerializedName.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The optional text fields default to null and the free-form display map defaults to empty when
 * the constructor is called directly.
 */
data class StoreProductDto(
    val sku: String,
    @SerializedName("product_type") val productType: String,
    @SerializedName("billing_mode") val billingMode: String,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val badge: String? = null,
    @SerializedName("quantity_label") val quantityLabel: String? = null,
    @SerializedName("cta_label") val ctaLabel: String? = null,
    val display: Map<String, Any> = emptyMap(),
    @SerializedName("amount_minor") val amountMinor: Int,
    val currency: String,
    val platform: String,
    val channel: String,
    @SerializedName("resource_type") val resourceType: String? = null
)
