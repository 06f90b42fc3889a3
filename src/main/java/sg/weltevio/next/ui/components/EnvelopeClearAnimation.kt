/*
 * Plays a one-shot clear animation: run resets the shared progress to 0, waits 260 ms, animates it
 * to 1 over 680 ms with fast-out-slow-in easing, then hands the stored state to onFinished.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal class EnvelopeClearAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val onFinished: (EnvelopeClearState) -> Unit,
    private val state: EnvelopeClearState
) {
    suspend fun run() {
        // Snapping first makes each run restart from zero even if an earlier run left progress
        // partway.
        progress.snapTo(0f)
        delay(260L)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 680,
                easing = FastOutSlowInEasing
            )
        )
        onFinished(state)
    }
}
