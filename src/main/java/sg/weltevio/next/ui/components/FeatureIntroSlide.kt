/*
 * Bundles one intro slide's headline, note, accent colour, icon and visual kind.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class FeatureIntroSlide(
    val headline: String,
    val note: String,
    val accent: Color,
    val icon: ImageVector,
    val visual: FeatureVisual,
)
