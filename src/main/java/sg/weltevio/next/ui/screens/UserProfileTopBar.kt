/*
 * Builds the profile screen's top bar: a back button and, only while socialEnabled is true, an
 * overflow menu whose items depend on the viewed user's isFriend and iBlocked flags. The
 * composable holds no state of its own. Every tap fires the profile haptic and then flips one of
 * the caller's MutableState flags, so what the report, block, unblock, remark and remove-friend
 * prompts do is left to whoever reads those flags. Each menu item sets showMenu to false before
 * raising its own flag, so the menu closes as the follow-up flag turns on.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sg.weltevio.next.R
import sg.weltevio.next.domain.model.User

/**
 * socialEnabled and user are read inside the slot lambdas, so changes to them recompose those
 * slots. A null user yields an empty menu, while the overflow button still shows whenever
 * socialEnabled is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UserProfileTopBar(
    socialEnabled: State<Boolean>,
    user: MutableState<User?>,
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    onNavigateBack: () -> Unit,
    showMenu: MutableState<Boolean>,
    showReportDialog: MutableState<Boolean>,
    showBlockDialog: MutableState<Boolean>,
    showUnblockConfirm: MutableState<Boolean>,
    showRemoveFriendConfirm: MutableState<Boolean>,
    showEditRemarkDialog: MutableState<Boolean>,
) {
    // Transparent, so the bar paints no background of its own. It is the only color overridden
    // below; all other colors keep their TopAppBarDefaults values.
    val topBarColor = Color.Transparent

    // The title slot is empty, so the bar shows only the back icon and the actions. The 8dp top
    // padding applies in addition to the status bar insets set through windowInsets.
    TopAppBar(
        title = {
        },
        modifier = Modifier.padding(top = 8.dp),
        navigationIcon = {
            IconButton(
                onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    onNavigateBack()
                },
                content = {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = stringResource(R.string.common_back)
                    )
                }
            )
        },
        actions = {
            if (socialEnabled.value) {
                // The Box gives the DropdownMenu a parent that holds only the overflow button, so
                // the menu opens anchored at that button.
                Box(contentAlignment = Alignment.TopStart) {
                    // A tap only sets showMenu to true. The menu below takes the same flag as
                    // expanded, and its onDismissRequest sets it back to false when the menu is
                    // dismissed.
                    IconButton(
                        onClick = {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            showMenu.value = true
                        },
                        content = {
                            Icon(
                                Icons.Default.MoreVert,
                                stringResource(R.string.common_more)
                            )
                        }
                    )
                    // Items appear in this order: report for non-friends, then either unblock or
                    // block, then edit remark and remove friend for friends. Example: a friend the
                    // current user has blocked sees unblock, edit remark and remove friend; a
                    // non-friend who is not blocked sees report and block.
                    DropdownMenu(
                        expanded = showMenu.value,
                        onDismissRequest = { showMenu.value = false },
                        containerColor = MaterialTheme.colorScheme.surface,
                        content = {
                            val currentUser = user.value
                            if (currentUser != null) {
                                // Report appears only for a non-friend. The edit remark
                                // and remove friend items below use the opposite test, so the two
                                // groups never show together.
                                if (!currentUser.isFriend) {
                                    // Shown in the error color, like the block and remove-friend
                                    // items. The tap closes the menu, then raises
                                    // showReportDialog.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.common_report),
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        },
                                        onClick = {
                                            triggerProfileHaptic(haptic, hapticEnabled)
                                            showMenu.value = false
                                            showReportDialog.value = true
                                        }
                                    )
                                }
                                // Unblock and block below use complementary tests, so exactly one
                                // of them always shows.
                                if (currentUser.iBlocked) {
                                    // Nothing is unblocked here. The tap raises
                                    // showUnblockConfirm, the same flag that both the cancel and
                                    // confirm unblock buttons set back to false.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.social_remove_from_blocklist)
                                            )
                                        },
                                        onClick = {
                                            triggerProfileHaptic(haptic, hapticEnabled)
                                            showMenu.value = false
                                            showUnblockConfirm.value = true
                                        }
                                    )
                                }
                                // currentUser is a local copy of user.value taken once at the top
                                // of the menu content, so both iBlocked tests see the same User
                                // within one pass.
                                if (!currentUser.iBlocked) {
                                    // Block acts through showBlockDialog rather than at once. The
                                    // menu is closed first, so only the follow-up flag stays set.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.social_block_user),
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        },
                                        onClick = {
                                            triggerProfileHaptic(haptic, hapticEnabled)
                                            showMenu.value = false
                                            showBlockDialog.value = true
                                        }
                                    )
                                }
                                // Both friend-only items depend on isFriend. When a user stops
                                // being a friend, this pair is replaced by the report item above
                                // on the next recomposition.
                                if (currentUser.isFriend) {
                                    // Shown in the default text color, unlike remove friend below.
                                    // The tap raises showEditRemarkDialog.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.modal_edit_remark),
                                            )
                                        },
                                        onClick = {
                                            triggerProfileHaptic(haptic, hapticEnabled)
                                            showMenu.value = false
                                            showEditRemarkDialog.value = true
                                        }
                                    )
                                    // The tap raises showRemoveFriendConfirm and does not remove
                                    // the friend itself. The removal is left to whatever reads
                                    // that flag.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.social_remove_friend),
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        },
                                        onClick = {
                                            triggerProfileHaptic(haptic, hapticEnabled)
                                            showMenu.value = false
                                            showRemoveFriendConfirm.value = true
                                        }
                                    )
                                }
                            }
                        }
                    )
                }
            }
        },
        windowInsets = WindowInsets.statusBars,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = topBarColor
        )
    )
}
