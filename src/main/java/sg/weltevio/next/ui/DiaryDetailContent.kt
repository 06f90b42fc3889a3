/*
 * Connects the diary detail destination to its screen, taking the diary id from the back stack
 * entry's arguments and turning the screen's two navigation callbacks into actions: opening a user
 * profile through the given context, or popping the navigation stack to go back.
 */
package sg.weltevio.next.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.ui.screens.DiaryDetailScreen
import sg.weltevio.next.ui.screens.UserProfileActivity

@Composable
internal fun DiaryDetailContent(
    backStackEntry: NavBackStackEntry,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    context: Context,
    navController: NavHostController,
) {
    // A missing "diaryOid" argument or a missing arguments bundle becomes an empty id rather than
    // null, so the screen always receives a non-null string.
    DiaryDetailScreen(
        diaryOid = backStackEntry.arguments?.getString("diaryOid").orEmpty(),
        diaryRepository = diaryRepository,
        authRepository = authRepository,
        chatRepository = chatRepository,
        onNavigateToUserProfile = { targetOid -> UserProfileActivity.open(context, targetOid) },
        onNavigateBack = { navController.popBackStack() },
    )
}
