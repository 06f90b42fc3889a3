/*
 * Renders a dimmed footnote for use as a lazy list item. It says that an unblocked user can again
 * see your public content and interact with you, and must send a new friend request to become
 * friends.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object BlockListUnblockNote {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 0.7 alpha fades onSurfaceVariant further than the usual secondary-text colour.
        Text(
            "解除拉黑后，对方将可以再次看到你的公开内容并向你发起互动；如需重新成为好友，需重新发送好友请求。",
            modifier =
                Modifier.padding(
                    horizontal = 24.dp,
                    vertical = 16.dp,
                ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            fontFamily = wqyMicrohei,
        )
    }
}
