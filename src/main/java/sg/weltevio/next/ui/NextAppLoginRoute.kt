/*
 * Shows the login screen for the phone number in the route's "phone" argument, passing it with the
 * auth repository to LoginScreen. Forgot-password goes to "forgot_password/" followed by the
 * number the screen hands back. A successful login starts no navigation from here.
 */
package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.screens.LoginScreen

/**
 * Route content used by the NextApp navigation graph.
 * Each instance encapsulates the Composable logic for one navigation destination.
 */
internal class NextAppLoginRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or its "phone" key is missing, an empty number is passed on.
        val phone = backStackEntry.arguments?.getString("phone").orEmpty()
        LoginScreen(
            authRepository = authRepository,
            phone = phone,
            onLoginSuccess = { },
            onForgotPassword = { p -> navController.navigate("forgot_password/$p") },
        )
    }
}
