/*
 * Asks the repository to check the model's phone number and returns the result.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.loginWithPasswordCheck(): OnboardingPhoneCheck =
    repository.checkPhone(phone)
