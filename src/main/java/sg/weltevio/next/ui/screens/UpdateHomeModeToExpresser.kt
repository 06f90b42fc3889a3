/*
 * Suspends while the auth repository sets the home mode to EXPRESSER.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.repository.AuthRepository

internal suspend fun updateHomeModeToExpresser(authRepository: AuthRepository) {
    authRepository.updateHomeMode(HomeMode.EXPRESSER)
}
