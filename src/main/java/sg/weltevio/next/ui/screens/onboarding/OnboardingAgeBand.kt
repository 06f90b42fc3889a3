package sg.weltevio.next.ui.screens.onboarding

/** A coarse age bracket: its key and display label. */
data class OnboardingAgeBand(val key: String = "", val label: String = "")
