/*
 * One feature entry: a title with optional detail text, vector icon and icon key.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class FeatureItem(
    val title: String,
    val detail: String? = null,
    val icon: ImageVector? = null,
    val iconKey: String? = null,
)
