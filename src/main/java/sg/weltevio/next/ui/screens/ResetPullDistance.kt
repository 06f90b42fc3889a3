/*
 * Springs a pull distance back to zero, suspending until the animation ends or is interrupted.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun resetPullDistance(pullDistance: Animatable<Float, AnimationVector1D>) {
    pullDistance.animateTo(0f, spring())
}
