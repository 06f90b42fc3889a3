/*
 * Shows the diary creation screen as a navigation destination and gives it the diary and auth
 * repositories. Both leaving the screen and a successful save pop the back stack, so the user
 * returns to the destination that opened it.
 */
package sg.weltevio.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.ui.screens.CreateDiaryScreen

/**
 * Holds only the dependencies that the screen needs and the controller used to pop this entry, and
 * keeps no state of its own.
 */
internal class CreateDiaryRoute(
    private val diaryRepository: DiaryRepository,
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        CreateDiaryScreen(
            diaryRepository = diaryRepository,
            authRepository = authRepository,
            onNavigateBack = { navController.popBackStack() },
            onSaveSuccess = { navController.popBackStack() },
        )
    }
}
