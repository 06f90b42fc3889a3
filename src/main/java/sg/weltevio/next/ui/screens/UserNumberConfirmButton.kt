/*
 * Renders the confirm action of the user-number dialog: a click fires the profile haptic and sets
 * showUserNumberDialog to false.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

@Composable
internal fun UserNumberConfirmButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    showUserNumberDialog: MutableState<Boolean>
) {
    // Keyed on the haptic inputs only; the dialog flag is a state object, so writing its value
    // needs no key.
    val onClick = remember(haptic, hapticEnabled) {
        {
            triggerProfileHaptic(haptic, hapticEnabled)
            showUserNumberDialog.value = false
        }
    }
    TextButton(onClick = onClick) {
        Text("确定")
    }
}
