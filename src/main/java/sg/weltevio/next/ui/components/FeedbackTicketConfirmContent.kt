/*
 * Fills the confirm button. While confirming it shows only a 16dp spinner, and otherwise a label
 * that depends on whether the displayed preview is the current one.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.FeedbackTicketConfirmContent(
    isConfirming: Boolean,
    isCurrentPreview: Boolean
) {
    // Unlike the submit and discard contents, the spinner here replaces the text entirely and has
    // no Spacer.
    if (isConfirming) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        // When isCurrentPreview is false, the label changes from a confirm prompt to a notice that
        // an update exists.
        Text(
            text = if (isCurrentPreview) "确认提交" else "已有更新",
            fontSize = 13.sp,
            fontFamily = wqyMicrohei
        )
    }
}
