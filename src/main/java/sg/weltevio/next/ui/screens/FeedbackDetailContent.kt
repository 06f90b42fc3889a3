/*
 * Renders the feedback thread composer only once the UI state holds a ticket, passing the state,
 * the non-null ticket, the view model and the image-pick callback through unchanged.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable

import kotlin.Unit

import sg.weltevio.next.domain.model.FeedbackThreadTicket
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

private class FeedbackDetailContent(
    private val state: FeedbackThreadDetailUiState,
    private val model: FeedbackThreadDetailViewModel,
    private val onPickImage: () -> Unit,
) {
    @Composable
    operator fun invoke(
        ) {
          val ticket: FeedbackThreadTicket? = state.ticket
          // While ticket is null nothing is drawn at all.
          if (ticket != null) {
              FeedbackThreadComposer(
                  state,
                  ticket,
                  model,
                  onPickImage,
              )
          }
      }
}
