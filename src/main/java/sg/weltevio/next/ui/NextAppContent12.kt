/*
 * Shows the friend list route when the social flag is on, wiring its back, requests, chat and
 * profile callbacks to the nav controller, the caller's chat opener and the profile activity. When
 * the flag is off, it shows nothing and navigates home instead.
 */
package sg.weltevio.next.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.ui.screens.FriendListScreen
import sg.weltevio.next.ui.screens.UserProfileActivity

@Composable
internal fun AnimatedContentScope.NextAppContent12(backStackEntry: NavBackStackEntry, friendRepository: FriendRepository, authRepository: AuthRepository, navController: NavHostController, openChatDetail: (String) -> Unit, context: Context, socialEnabledState: State<Boolean>) {
    // Reading the state here subscribes this composable, so a change to the flag recomposes it and
    // switches branch.
    val socialEnabled = socialEnabledState.value
    if (socialEnabled) {
        FriendListScreen(
            friendRepository = friendRepository,
            authRepository = authRepository,
            onBack = { navController.popBackStack() },
            onOpenRequests = { navController.navigate("friend_requests") },
            onOpenChat = openChatDetail,
            onOpenProfile = { userOid -> UserProfileActivity.open(context, userOid) }
        )
    } else {
        // Social features are off: send the user back to home
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it fires once while this branch stays composed.
            nextAppNavigateHome13(navController)
        }
    }
}
