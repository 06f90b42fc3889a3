package sg.weltevio.next.ui.screens.onboarding

@Suppress("NestedBlockDepth")
internal suspend fun OnboardingChatModel.answerGenderStep(option: OnboardingChatModel.Option) {
    // The option id itself becomes gender, then tag questions start.
    gender = option.id
    askTags(true)
}
