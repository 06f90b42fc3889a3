/*
 * Plays an onboarding flight. It waits briefly for the envelope bounds, springs progress to 1 and
 * fades out, then stores a landed copy of the flight in OnboardingTour.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun runOnboardingFlight(
    progress: Animatable<Float, AnimationVector1D>,
    fade: Animatable<Float, AnimationVector1D>,
    flight: OnboardingTour.Flight,
) {
    // This waits up to 12 × 80 ms = 960 ms while envelopeBounds is null, then continues whether or
    // not the bounds ever appear.
    repeat(12) {
        if (OnboardingTour.envelopeBounds == null) delay(80)
    }
    delay(120)
    progress.animateTo(1f, onbSpring(0.75, 0.78))
    fade.animateTo(0f, tween(250))
    // The landed flag is set only after both animations finish.
    OnboardingTour.flight = flight.copy(landed = true)
}
