/*
 * Bundles the moment to open first with the moment list, brief text, color and optional source
 * bounds.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color
import sg.weltevio.next.domain.model.Moment

internal data class EnvelopeOpenRequest(
    val initialMoment: Moment,
    val moments: List<Moment>,
    val brief: String,
    val color: Color,
    val sourceBounds: FloatBounds?,
)
