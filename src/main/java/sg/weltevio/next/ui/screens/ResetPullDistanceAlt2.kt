/*
 * Returns the pull distance to zero using a default spring animation, suspending the caller until
 * it settles or is interrupted.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun resetPullDistanceAlt2(pullDistance: Animatable<Float, AnimationVector1D>) {
    pullDistance.animateTo(0f, spring())
}
