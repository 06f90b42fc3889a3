/*
 * Navigates to home, reusing the top entry if it is already home.
 */
package sg.weltevio.next.ui

import androidx.navigation.NavHostController

internal fun nextAppNavigateHome15(navController: NavHostController) {
    navController.navigate("home") {
        launchSingleTop = true
    }
}
