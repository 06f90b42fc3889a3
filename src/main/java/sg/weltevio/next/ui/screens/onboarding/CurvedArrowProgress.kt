/*
 * Animates the curved arrow's progress value to 1 with a delayed, eased tween.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCurvedArrowProgress(progress: Animatable<Float, AnimationVector1D>) {
    // The tween waits 150 ms, then runs for 550 ms on an ease-in-out cubic curve.
    progress.animateTo(1f, tween(550, 150, CubicBezierEasing(0.45f, 0f, 0.25f, 1f)))
}
