/*
 * A titled list of feature items, visible only inside this file.
 */
package sg.weltevio.next.ui.screens

private data class FeatureGroup(
    val title: String,
    val items: List<FeatureItem>,
)
