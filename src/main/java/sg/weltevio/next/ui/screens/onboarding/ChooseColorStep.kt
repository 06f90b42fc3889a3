package sg.weltevio.next.ui.screens.onboarding

/**
 * Nothing is stored here; this step only moves on to gender.
 */
internal suspend fun OnboardingChatModel.chooseColorStep() {
    askGender(true)
}
