/*
 * Renders the cancel action of the unblock prompt: a text button that fires the profile haptic,
 * then sets the shared showUnblockConfirm flag to false. The top bar's unblock menu item raises
 * that same flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import sg.weltevio.next.R

@Composable
private fun CancelUnblockButton(
    haptic: HapticFeedback, hapticEnabled: Boolean, showUnblockConfirm: MutableState<Boolean>
) {
    // Nothing is submitted here. Only the prompt flag changes, so user and block state stay as
    // they were.
    TextButton(
        onClick = {
            triggerProfileHaptic(haptic, hapticEnabled)
            showUnblockConfirm.value = false
        },
        content = { Text(stringResource(R.string.common_cancel)) })
}
