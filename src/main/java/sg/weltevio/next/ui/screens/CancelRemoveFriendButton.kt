/*
 * Renders the cancel action of the remove-friend confirmation: a text button that gives profile
 * haptic feedback, when enabled, and then closes the confirmation.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

@Composable
internal fun CancelRemoveFriendButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    showRemoveFriendConfirm: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            triggerProfileHaptic(haptic, hapticEnabled)
            showRemoveFriendConfirm.value = false
        }
    ) {
        Text(
            text = "取消",
            fontFamily = sg.weltevio.next.ui.theme.wqyMicrohei
        )
    }
}
