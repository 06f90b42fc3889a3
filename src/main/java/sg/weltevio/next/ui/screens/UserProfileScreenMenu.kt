/*
 * Builds the entries of a user profile's overflow menu. Each entry, when tapped, calls
 * triggerProfileHaptic, sets showMenu to false and raises one caller-owned flag: report, block,
 * unblock, edit remark or remove friend. The caller is expected to show the matching dialog in
 * response, since no action runs here. Which entries appear is worked out from userState on every
 * recomposition.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import sg.weltevio.next.domain.model.User

@Composable
private fun ColumnScope.UserProfileScreenMenu(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    showMenu: MutableState<Boolean>,
    showReportDialog: MutableState<Boolean>,
    userState: MutableState<User?>,
    showUnblockConfirm: MutableState<Boolean>,
    showBlockDialog: MutableState<Boolean>,
    showEditRemarkDialog: MutableState<Boolean>,
    showRemoveFriendConfirm: MutableState<Boolean>,
) {
    // The report entry is listed whatever the loaded user is, even while userState holds null.
    val onReport = remember(haptic, hapticEnabled) {
        fun() {
            triggerProfileHaptic(haptic, hapticEnabled);
            showMenu.value = false;
            showReportDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("Report") },
        onClick = onReport
    )
    // Block and unblock never show together. Only an iBlocked value of true shows Unblock, so a
    // null user and a false flag both fall through to Block User.
    if (userState.value?.iBlocked == true) {
        // Each branch has its own remember call, so when iBlocked flips, one cached handler is
        // dropped and the other is built.
        val onUnblock = remember(haptic, hapticEnabled) {
            fun() {
                triggerProfileHaptic(haptic, hapticEnabled);
                showMenu.value = false;
                showUnblockConfirm.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("Unblock User") },
            onClick = onUnblock
        )
    } else {
        val onBlock = remember(haptic, hapticEnabled) {
            fun() {
                triggerProfileHaptic(haptic, hapticEnabled);
                showMenu.value = false;
                showBlockDialog.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("Block User") },
            onClick = onBlock
        )
    }
    // These entries are shown only to friends. They stay hidden while the user is null or
    // isFriend is not true.
    if (userState.value?.isFriend == true) {
        val onEditRemark = remember(haptic, hapticEnabled) {
            fun() {
                triggerProfileHaptic(haptic, hapticEnabled);
                showMenu.value = false;
                showEditRemarkDialog.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("Remark Friend") },
            onClick = onEditRemark
        )
        // Like the other handlers, this one only raises a confirmation flag instead of removing
        // the friend directly.
        val onRemoveFriend = remember(haptic, hapticEnabled) {
            fun() {
                triggerProfileHaptic(haptic, hapticEnabled);
                showMenu.value = false;
                showRemoveFriendConfirm.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("Remove Friend") },
            onClick = onRemoveFriend
        )
    }
}
