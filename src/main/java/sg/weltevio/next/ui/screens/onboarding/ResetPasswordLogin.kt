/*
 * Logs in with the model's phone and the given password through the repository.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.resetPasswordLogin(password: String): OnboardingLogin =
    repository.loginWithPassword(phone, password)
