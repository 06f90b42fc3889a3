/*
 * Navigates to the "home" route without stacking a duplicate when home is already on top.
 */
package sg.weltevio.next.ui

import androidx.navigation.NavHostController

private class HomeNavigation(private val navController: NavHostController) {
    fun navigate() {
        navController.navigate("home") {
            launchSingleTop = true
        }
    }
}
