/*
 * Renders an icon button that toggles password visibility. The icon shows the action a tap
 * performs: VisibilityOff while the password is visible, Visibility while it is hidden. The
 * content description switches with it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun DiaryTrashPasswordVisibilityButton(onToggleVisibility: () -> Unit, passwordVisible: Boolean) {
    IconButton(onClick = onToggleVisibility) {
        Icon(
            if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
        )
    }
}
