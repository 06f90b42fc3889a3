/*
 * Runs a linear 760 ms animation of a progress value from 0 to 1.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

private suspend fun animateConfettiProgress(progress: Animatable<Float, AnimationVector1D>) {
    // Snapping to 0 first makes each call replay from the start.
    progress.snapTo(0f)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 760, easing = LinearEasing),
    )
}
