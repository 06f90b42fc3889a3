/*
 * Bundles a token and a user OID with an onboarding summary that may be null.
 */
package sg.weltevio.next.ui.screens.onboarding

data class OnboardingVerify(
    val token: String,
    val userOid: String,
    val onboarding: OnboardingSummary?,
)
