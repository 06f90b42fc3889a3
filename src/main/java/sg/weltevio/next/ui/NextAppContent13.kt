/*
 * Gates the friend requests route the same way as the friend list route. With the social flag on,
 * it shows the requests screen with back and profile callbacks; otherwise it launches a one-shot
 * redirect to home.
 */
package sg.weltevio.next.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.ui.screens.FriendRequestsScreen
import sg.weltevio.next.ui.screens.UserProfileActivity

@Composable
internal fun AnimatedContentScope.NextAppContent13(backStackEntry: NavBackStackEntry, friendRepository: FriendRepository, navController: NavHostController, context: Context, socialEnabledState: State<Boolean>) {
    val socialEnabled = socialEnabledState.value
    if (socialEnabled) {
        FriendRequestsScreen(
            friendRepository = friendRepository,
            onBack = { navController.popBackStack() },
            onOpenProfile = { userOid -> UserProfileActivity.open(context, userOid) }
        )
    } else {
        // Social features are off: send the user back to home
        LaunchedEffect(Unit) {
            // This runs once per entry into this branch, and launchSingleTop in the helper avoids
            // pushing a duplicate when home is already on top.
            nextAppNavigateHome15(navController)
        }
    }
}
