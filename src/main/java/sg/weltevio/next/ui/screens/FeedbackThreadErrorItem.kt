/*
 * Shows a thread-list error as a retry row stacked 4 dp above a button that opens the existing
 * feedback history. Retry calls the view model's refresh and is disabled while state.loading is
 * true. The history button is disabled while openingHistory is true, and its label switches to an
 * in-progress text during that time.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

@Composable
fun LazyItemScope.FeedbackThreadErrorItem(
    message: String,
    state: FeedbackThreadsUiState,
    model: FeedbackThreadsViewModel,
    openingHistory: Boolean,
    onOpenHistory: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FeedbackThreadErrorRow(message, enabled = !state.loading, onRetry = model::refresh)
        // openingHistory comes from the caller, so the caller must clear it for this button to
        // re-enable.
        TextButton(onClick = onOpenHistory, enabled = !openingHistory) {
            Text(
                if (openingHistory) "正在打开…" else "查看现有反馈记录",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
            )
        }
    }
}
