/*
 * Renders the invite-code dialog's copy action: a click fires the profile haptic, copies the
 * user's invite code to the clipboard and closes the dialog.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import sg.weltevio.next.domain.model.User

@Composable
internal fun InviteCodeButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    clipboardManager: ClipboardManager,
    user: State<User?>,
    showInviteCodeDialog: MutableState<Boolean>
) {
    // The lambda reads user.value at click time, so an empty string is copied when there is no
    // user or no code, and a new user value needs no new lambda.
    val onClick = remember(haptic, hapticEnabled, clipboardManager, user) {
        {
            triggerProfileHaptic(haptic, hapticEnabled)
            clipboardManager.setText(AnnotatedString(user.value?.inviteCode.orEmpty()))
            showInviteCodeDialog.value = false
        }
    }
    TextButton(onClick = onClick) {
        Text("复制")
    }
}
