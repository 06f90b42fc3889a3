/*
 * Pairs a required flag, false by default, with a stage that defaults to "done".
 */
package sg.weltevio.next.ui.screens.onboarding

data class OnboardingSummary(
    val required: Boolean = false,
    val stage: String = "done",
)
