/*
 * Holds one paywall feature as a title and its description text.
 */
package sg.weltevio.next.ui.components

internal data class ProPaywallFeature(
    val title: String,
    val description: String
)
