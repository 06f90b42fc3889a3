/*
 * Holds one billing plan's product identifier and the text shown for it.
 */
package sg.weltevio.next.ui.screens

data class BillingPlanOption(
    val sku: String,
    val title: String,
    val priceLabel: String,
    val discountLabel: String? = null,
    val goldLabel: String? = null,
    val ctaPrice: String,
    val description: String,
    val selectionNote: String,
    val ctaLabel: String,
)
