package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.screens.PhoneCheckScreen

/**
 * Route content used by the NextApp navigation graph.
 * Each instance encapsulates the Composable logic for one navigation destination.
 */
internal class NextAppPhoneCheckRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) {
        // Existing numbers go to login and new ones to OTP, each with the phone as a route
        // segment; the home handler is empty, as the session decides when home is shown.
        PhoneCheckScreen(
            authRepository = authRepository,
            onNavigateToLogin = { phone -> navController.navigate("login/$phone") },
            onNavigateToOtp = { phone -> navController.navigate("otp/$phone") },
            onNavigateToHome = { },
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
