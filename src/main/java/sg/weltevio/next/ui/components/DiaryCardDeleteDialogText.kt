/*
 * Shows the body of the delete confirmation, which asks whether to delete this post and warns that
 * it cannot be undone, in onSurface color and wqyMicrohei.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardDeleteDialogText {
    @Composable
    fun invoke() {
        Text(
            "您确定要删除这篇动态吗？此操作无法撤销。",
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = wqyMicrohei
        )
    }
}
