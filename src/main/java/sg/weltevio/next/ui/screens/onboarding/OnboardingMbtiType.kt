package sg.weltevio.next.ui.screens.onboarding

/** MBTI 类型。 */
data class OnboardingMbtiType(val type: String = "", val name: String = "")
