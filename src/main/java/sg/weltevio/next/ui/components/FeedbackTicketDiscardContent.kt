/*
 * Fills the discard-feedback button. It uses the theme's error colour for both the spinner and the
 * text, so the destructive action stays marked in its idle and in-progress states.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.FeedbackTicketDiscardContent(isDiscarding: Boolean) {
    // While discarding, a spinner and an 8dp Spacer come before the label, which stays visible and
    // switches to its in-progress wording.
    if (isDiscarding) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.error,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    // The colour is set explicitly to error rather than taken from the surrounding content colour.
    Text(
        text = if (isDiscarding) "正在放弃…" else "放弃反馈",
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
        fontFamily = wqyMicrohei
    )
}
