/*
 * Renders the drawer's profile settings: one switch flips the home mode between EXPRESSER and
 * LISTENER, and another toggles pulling, with an info button that opens a bottom sheet. Neither
 * switch changes local state; both launch repository updates in the caller's coroutine scope and
 * then show whatever homeMode and the current user report back. Only the info sheet's visibility
 * is held here, in remembered state.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.icons.LucidIcon

@Composable
internal fun ColumnScope.AppDrawerProfileGroup(
    homeMode: HomeMode,
    scope: CoroutineScope,
    repository: AuthRepository,
    context: Context,
    haptic: HapticFeedback
) {
    SettingsSwitchItem(
        "表达者模式",
        LucidIcon.Profile,
        homeMode == HomeMode.EXPRESSER,
        { enabled: Boolean ->
            val mode =
                if (enabled) HomeMode.EXPRESSER
                else
                    HomeMode.LISTENER
            scope.launch {
                updateDrawerMode(
                    repository = repository,
                    mode = mode,
                    context = context
                )
            }
        }
    )
    SettingsDivider()
    // This is null until the user flow emits, so the pull switch reads as on during that gap.
    val authUser = repository.currentUser.collectAsState(initial = null).value
    // Pulling stays enabled until a signed-in user says otherwise
    val pullEnabled = authUser?.isPullEnabled != false
    val showPullInfo = remember { mutableStateOf(false) }
    SettingsSwitchItem(
        "启用「拉一拉」",
        LucidIcon.Refresh,
        pullEnabled,
        { enabled: Boolean ->
            scope.launch {
                // The repository gets the string "enabled" or "disabled", not a Boolean. A failure
                // only shows a toast, and the switch keeps following authUser.
                repository.updateEnablePull(if (enabled) "enabled" else "disabled").onFailure { Toast.makeText(context, "更新失败", 0).show() }
            }
        },
        {
            IconButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    showPullInfo.value = true
                },
                modifier = Modifier.size(24.dp),
                content = {
                    Icon(imageVector = LucidIcon.Info, contentDescription = null)
                }
            )
        }
    )
    if (showPullInfo.value) PullInfoBottomSheet(
        onDismissRequest = { showPullInfo.value = false }
    )
}
