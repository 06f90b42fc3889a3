/*
 * Shows the password recovery screen and seeds it with a phone number taken from the navigation
 * arguments. Going back to login pops this entry off the back stack.
 */
package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // If either the argument bundle or the "phone" key is missing, this falls back to an empty
        // string, so the screen always gets a non-null value.
        val phone = backStackEntry.arguments?.getString("phone").orEmpty()
        ForgotPasswordScreen(
            authRepository = authRepository,
            initialPhone = phone,
            onBackToLogin = { navController.popBackStack() },
        )
    }
}
