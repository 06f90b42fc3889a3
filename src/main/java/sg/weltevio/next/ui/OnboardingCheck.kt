/*
 * Reads whether onboarding is enabled, returning null if that takes over 2000 ms.
 */
package sg.weltevio.next.ui

import kotlinx.coroutines.withTimeoutOrNull
import sg.weltevio.next.NextApplication

suspend fun checkOnboarding(app: NextApplication): Boolean? {
    return withTimeoutOrNull(2000) {
        app.onboardingRepository.isEnabled()
    }
}
