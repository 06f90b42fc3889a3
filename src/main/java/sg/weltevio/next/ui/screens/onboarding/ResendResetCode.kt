/*
 * Asks the repository to send a reset code to the model's phone.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.resendResetCode() {
    repository.sendResetCode(phone)
}
