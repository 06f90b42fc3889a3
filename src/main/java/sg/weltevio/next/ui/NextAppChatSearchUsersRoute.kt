/*
 * Shows the chat user-search screen, seeded with the "query" argument from the back stack entry.
 * If the socialEnabled state is false, it shows nothing and navigates to home once. Reading that
 * state during composition makes this route recompose when the flag changes. Back pops up to and
 * including "chat_search", so both search screens close together.
 */
package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.ui.screens.ChatSearchUsersScreen

/**
 * Route content used by the NextApp navigation graph.
 * Each instance encapsulates the Composable logic for one navigation destination.
 */
internal class NextAppChatSearchUsersRoute(
    private val chatRepository: ChatRepository,
    private val navController: NavHostController,
    private val openChatDetail: (String) -> Unit,
    private val socialEnabled: State<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or its "query" key is missing, the search starts with empty
        // text.
        val query = backStackEntry.arguments?.getString("query").orEmpty()
        if (!socialEnabled.value) {
            LaunchedEffect(Unit) { navController.navigate("home") { launchSingleTop = true } }
            return
        }
        ChatSearchUsersScreen(
            repository = chatRepository,
            initialQuery = query,
            onBack = {
                navController.popBackStack("chat_search", inclusive = true)
            },
            onOpenChat = openChatDetail,
        )
    }
}
