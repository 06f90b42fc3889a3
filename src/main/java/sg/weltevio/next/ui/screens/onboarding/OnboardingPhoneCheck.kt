package sg.weltevio.next.ui.screens.onboarding

/**
 * Result of checking whether a phone number is already registered.
 */
data class OnboardingPhoneCheck(
    /** Whether this phone number is already registered. */
    val isRegistered: Boolean,
    /** Error from sending to this phone number, or `null` if there was none. */
    val sendError: OnboardingError.Api?,
)
