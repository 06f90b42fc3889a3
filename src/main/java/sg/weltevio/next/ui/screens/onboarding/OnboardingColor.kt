/*
 * Value holder for a colour's id, name and hex, all optional.
 */
package sg.weltevio.next.ui.screens.onboarding

data class OnboardingColor(
    val id: String = "",
    val name: String = "",
    val hex: String = "",
)
