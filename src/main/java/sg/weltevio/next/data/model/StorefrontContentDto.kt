/*
 * Holds storefront display text and settings read from JSON, such as navigation, hero, feature
 * groups, purchase notes, empty-state messages and status labels. Snake_case JSON keys reach
 * camelCase properties through Gson's SerializedName; the other properties use their own names as
 * keys. Every parameter has a default, so Kotlin also emits a no-argument constructor, letting
 * absent keys keep those empty or null values.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The sections and label maps pair string keys with display text, and lookups of missing keys
 * yield null, so callers need their own fallback.
 */
data class StorefrontContentDto(
    val navigation: StorefrontNavigationDto? = null,
    val hero: StorefrontHeroDto? = null,
    val sections: Map<String, String> = emptyMap(),
    val features: List<StorefrontFeatureGroupDto> = emptyList(),
    @SerializedName("free_boundaries")
    val freeBoundaries: List<String> = emptyList(),
    @SerializedName("free_compare")
    val freeCompare: StorefrontFreeCompareDto? = null,
    @SerializedName("feature_intro")
    val featureIntro: StorefrontFeatureIntroDto? = null,
    val invitation: StorefrontInvitationDto? = null,
    @SerializedName("purchase_notes")
    val purchaseNotes: List<String> = emptyList(),
    @SerializedName("cta_template")
    val ctaTemplate: String? = null,
    @SerializedName("empty_products")
    val emptyProducts: String? = null,
    @SerializedName("empty_orders")
    val emptyOrders: String? = null,
    @SerializedName("empty_balances")
    val emptyBalances: String? = null,
    val loading: String? = null,
    @SerializedName("load_failed")
    val loadFailed: String? = null,
    @SerializedName("order_type_labels")
    val orderTypeLabels: Map<String, String> = emptyMap(),
    @SerializedName("order_status_labels")
    val orderStatusLabels: Map<String, String> = emptyMap(),
    @SerializedName("payment_status_labels")
    val paymentStatusLabels: Map<String, String> = emptyMap(),
)
