/*
 * Holds a diary id, its brief text, a color and optional source bounds as one value.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color

internal data class EnvelopeClearState(
    val diaryOid: String,
    val brief: String,
    val color: Color,
    val sourceBounds: FloatBounds?,
)
