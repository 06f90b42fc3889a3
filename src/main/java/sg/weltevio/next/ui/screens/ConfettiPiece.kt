/*
 * Describes one confetti piece: horizontal fraction, size, color, timing in milliseconds, rotation
 * and starting pixel offset.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal data class ConfettiPiece(
    val xFraction: Float,
    val width: Dp,
    val height: Dp,
    val color: Color,
    val delayMs: Int,
    val durationMs: Int,
    val rotation: Float,
    val startOffsetPx: Float,
)
