/*
 * Publishes content with the given token via the repository, returning a nullable string.
 */
package sg.weltevio.next.ui.screens.onboarding

internal suspend fun OnboardingChatModel.publishDiaryOid(token: String, content: String): String? =
    repository.publish(token, content)
