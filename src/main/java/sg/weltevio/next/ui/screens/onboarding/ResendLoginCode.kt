/*
 * Asks the repository to send a login code to the model's phone.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.resendLoginCode() {
    repository.sendLoginCode(phone)
}
