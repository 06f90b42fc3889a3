/*
 * Describes the product inside a gift detail, with SerializedName tying each snake_case JSON key
 * to its camelCase property.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * resourceType, subtitle and quantityLabel are nullable with null defaults, while the other six
 * fields are declared non-null.
 */
data class GiftDetailProductDto(
    val sku: String,
    val title: String,
    @SerializedName("product_type") val productType: String,
    @SerializedName("billing_mode") val billingMode: String,
    @SerializedName("fulfillment_type") val fulfillmentType: String,
    @SerializedName("fulfillment_quantity") val fulfillmentQuantity: Int,
    @SerializedName("resource_type") val resourceType: String? = null,
    val subtitle: String? = null,
    @SerializedName("quantity_label") val quantityLabel: String? = null,
)
