/*
 * Waits out a piece's start delay, then moves its y value at constant speed past heightPx over the
 * piece's duration.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateConfettiPiece(
    piece: ConfettiPiece,
    y: Animatable<Float, AnimationVector1D>,
    heightPx: Float,
    pieceHeightPx: Float,
) {
    delay(piece.delayMs.toLong())
    // For example, heightPx 800 and pieceHeightPx 20 give a target of 920.
    y.animateTo(
        heightPx + pieceHeightPx + 100,
        tween(piece.durationMs, easing = LinearEasing),
    )
}
