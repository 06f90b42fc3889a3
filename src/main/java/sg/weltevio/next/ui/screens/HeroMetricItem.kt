/*
 * One metric's icon, value and label, plus an optional page.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HeroMetricItem(
    val icon: ImageVector,
    val value: String,
    val label: String,
    val page: Int?,
)
