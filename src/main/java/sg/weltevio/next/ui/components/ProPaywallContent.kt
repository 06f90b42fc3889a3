/*
 * Holds a paywall's intro text and an ordered list of features.
 */
package sg.weltevio.next.ui.components

internal data class ProPaywallContent(
    val intro: String,
    val features: List<ProPaywallFeature>
)
