package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.ui.screens.LandingScreen

/**
 * Route content used by the NextApp navigation graph.
 * Each instance encapsulates the Composable logic for one navigation destination.
 */
internal class NextAppLandingRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) {
        // Navigating pushes phone_check above this screen, so back from the phone check returns
        // here.
        LandingScreen(onContinue = { navController.navigate("phone_check") })
    }
}
