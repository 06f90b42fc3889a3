/*
 * Animates the pull distance to zero with a default spring, suspending until it settles or is
 * interrupted.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun resetPullDistanceAlt(pullDistance: Animatable<Float, AnimationVector1D>) {
    pullDistance.animateTo(0f, spring())
}
