/*
 * Renders one message row of a lazy list by index and passes the view model's recordResolution as
 * the toggle callback, held by remember so its reference stays the same across recompositions
 * while the model does.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

internal class MessageItemContent(
    private val items: List<*>,
    private val ownerOid: String,
    private val state: FeedbackThreadDetailUiState,
    private val model: FeedbackThreadDetailViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The unchecked cast throws ClassCastException unless the entry at index is a Message, so
        // only message indices may reach here.
        val message = this.items[index] as Message
        FeedbackThreadMessageRow(
            message = message,
            ownerOid = this.ownerOid,
            resolutionEventOid = this.state.resolutionEventOid,
            onToggleResolution = remember(model) { model::recordResolution })
    }
}
