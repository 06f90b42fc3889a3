/*
 * Shows the question asked by the remove-friend confirmation, naming the friend through the name
 * of the user held in the shared profile state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.User

@Composable
internal fun RemoveFriendConfirmText(user: MutableState<User?>) {
    Text(
        text = "确定要解除与 ${user.value?.name} 的好友关系吗？",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = sg.weltevio.next.ui.theme.wqyMicrohei
    )
}
