/*
 * Sets the OnboardingTour flag recording whether a tour envelope is present.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

internal suspend fun setTourEnvelopePresent(present: Boolean) {
    OnboardingTour.tourEnvelopePresent = present
}
