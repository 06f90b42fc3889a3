/*
 * Checks the model's phone number through the repository and returns the check result.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.resendCheck(): OnboardingPhoneCheck =
    repository.checkPhone(phone)
