/*
 * Fetches the onboarding state from the repository using the verification result's token.
 */
package sg.weltevio.next.ui.screens.onboarding

suspend fun OnboardingChatModel.verifyState(result: OnboardingVerify): OnboardingState =
    repository.state(result.token)
