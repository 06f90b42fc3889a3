/*
 * Renders the invite-code dialog's confirm action, which only fires the profile haptic and closes
 * the dialog without copying anything.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

@Composable
internal fun InviteCodeConfirmButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    showInviteCodeDialog: MutableState<Boolean>
) {
    // Remembered against the haptic inputs, so recompositions reuse the same click lambda while
    // they are unchanged.
    val onClick = remember(haptic, hapticEnabled) {
        {
            triggerProfileHaptic(haptic, hapticEnabled)
            showInviteCodeDialog.value = false
        }
    }
    TextButton(onClick = onClick) {
        Text("确定")
    }
}
