/*
 * Holds one booster pack offer's display fields, all as strings.
 */
package sg.weltevio.next.ui.screens

internal data class BoosterPack(
    val id: String,
    val title: String,
    val quantity: String,
    val description: String,
    val price: String,
    val ctaLabel: String
)
