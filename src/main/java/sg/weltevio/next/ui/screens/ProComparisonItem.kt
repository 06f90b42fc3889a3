/*
 * One benefit row comparing free and Pro values, plus display flags.
 */
package sg.weltevio.next.ui.screens

internal data class ProComparisonItem(
    val benefit: String,
    val freeValue: String,
    val proValue: String,
    val hasUsageInfo: Boolean = false,
    val showProBadge: Boolean = false,
)
