/*
 * Renders a full-width button that asks the view model for older messages, and it is disabled
 * while state.loading is true, so clicks made during a load never reach loadOlder.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

internal class LoadOlderItem(
    private val model: FeedbackThreadDetailViewModel,
    private val state: FeedbackThreadDetailUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = remember(model) { model::loadOlder },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            enabled = !state.loading
        ) { Text(text = "Load earlier messages") }
    }
}
