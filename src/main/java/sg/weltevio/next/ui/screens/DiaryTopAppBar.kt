/*
 * Builds the diary screen's Material 3 top app bar with a fixed title, a back button wired to
 * onNavigateBack, and an action row. Every other parameter goes unchanged to TopAppBarActions. The
 * bar reads none of this state itself. The shared MutableState holders for diary info and menu
 * visibility pass through so the actions can read and update them.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.domain.model.User

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DiaryTopAppBar(
    onNavigateBack: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    isMyDiary: Boolean,
    currentUser: State<User?>,
    diaryInfo: MutableState<DiaryInfo?>,
    showMenu: MutableState<Boolean>,
) {
    TopAppBar(
        title = { Text(text = "莞记日记") },
        navigationIcon = { NavigationIcon(onNavigateBack = onNavigateBack) },
        actions = { TopAppBarActions(scope, context, isMyDiary, currentUser, diaryInfo, showMenu) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}
