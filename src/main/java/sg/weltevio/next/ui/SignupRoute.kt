/*
 * Shows the signup screen with the auth repository. This route takes no navigation step when
 * signup succeeds.
 */
package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.screens.SignupScreen

/**
 * Needs only the auth repository and, unlike the other routes here, gets no navigation controller.
 */
internal class SignupRoute(
    private val authRepository: AuthRepository,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SignupScreen(
            authRepository = authRepository,
            onSignupSuccess = {},
        )
    }
}
