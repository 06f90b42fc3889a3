/*
 * Groups comparison rows, in list order, under one section title.
 */
package sg.weltevio.next.ui.screens

internal data class ProComparisonSection(
    val title: String,
    val items: List<ProComparisonItem>,
)
