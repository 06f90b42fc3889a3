package sg.weltevio.next.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.ui.screens.ChatSearchScreen

/**
 * Route content used by the NextApp navigation graph.
 * Each instance encapsulates the Composable logic for one navigation destination.
 */
internal class NextAppChatSearchRoute(
    private val chatRepository: ChatRepository,
    private val navController: NavHostController,
    private val openChatDetail: (String) -> Unit,
    private val socialEnabled: State<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) {
        if (!socialEnabled.value) {
            // Social features are off: leave this screen for home.
            LaunchedEffect(Unit) { navController.navigate("home") { launchSingleTop = true } }
            // Returning composes nothing else; LaunchedEffect(Unit) redirects once per entry, and
            // launchSingleTop avoids stacking a second home.
            return
        }
        // The query goes through Uri.encode so characters such as '/' or '?' stay inside one route
        // segment instead of splitting the path.
        ChatSearchScreen(
            repository = chatRepository,
            onBack = { navController.popBackStack() },
            onOpenChat = openChatDetail,
            onOpenUsersForChat = { query ->
                navController.navigate("chat_search_users/${Uri.encode(query)}")
            },
        )
    }
}
