/*
 * Immutable bundle for an envelope detail view: diary id, moments, envelope brief, colour and
 * count, plus the source rectangle's position and size.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Moment

internal data class EnvelopeDetailSession(
    val diaryOid: String,
    val initialMoment: Moment,
    val moments: List<Moment>,
    val envelopeBrief: String,
    val envelopeColorArgb: Int,
    val envelopeCount: Int,
    val sourceLeftOnScreen: Float,
    val sourceTopOnScreen: Float,
    val sourceWidth: Float,
    val sourceHeight: Float,
)
