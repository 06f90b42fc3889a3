/*
 * Renders two tabs that switch the feedback thread list between all threads and only those
 * awaiting the user's reply. Both tabs read needsReplyOnly from the UI state and write back
 * through selectFilter, so exactly one tab is selected at a time.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

@Composable
fun FeedbackFilterTabs(
    state: FeedbackThreadsUiState,
    model: FeedbackThreadsViewModel,
) {
    Tab(
        selected = !state.needsReplyOnly,
        onClick = { model.selectFilter(false) },
        text = {
            Text(
                text = "全部",
                fontFamily = wqyMicrohei,
            )
        },
    )
    Tab(
        selected = state.needsReplyOnly,
        onClick = { model.selectFilter(true) },
        text = {
            Text(
                text = if (state.needsReplyCount > 0) {
                    "待我回复 ${state.needsReplyCount}"
                } else {
                    "待我回复"
                },
                fontFamily = wqyMicrohei,
            )
        },
    )
}
