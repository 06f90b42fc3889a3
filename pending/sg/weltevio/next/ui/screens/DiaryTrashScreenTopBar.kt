/*
 * Builds the centered top app bar of the diary trash screen on the theme's background color. The
 * title, back button and actions are each built by a small helper class that is created inside its
 * slot and invoked at once. Only the actions helper receives the token, count and limit holders.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class DiaryTrashScreenTopBar(
    private val onUpgrade: () -> Unit,
    private val onNavigateBack: () -> Unit,
    private val accessToken: MutableState<String?>,
    private val count: MutableIntState,
    private val limit: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        val colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        )
        CenterAlignedTopAppBar(
            title = { DiaryTrashScreenTopBarTitle(onUpgrade = onUpgrade)() },
            navigationIcon = { DiaryTrashScreenBackButton(onNavigateBack = onNavigateBack)() },
            actions = {
                with(DiaryTrashScreenTopBarActions(accessToken = accessToken, count = count, limit = limit)) {
                    // This invoke is a RowScope extension, so with brings it into scope and it
                    // runs on the actions slot's RowScope receiver.
                    invoke()
                }
            },
            colors = colors,
        )
    }
}
