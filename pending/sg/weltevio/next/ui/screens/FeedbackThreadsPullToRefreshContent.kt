/*
 * Builds the scrollable body of a feedback-thread list inside a box. It shows a fixed intro row,
 * an optional error row, an empty-state row, one card per ticket, and a footer that is either a
 * loading row or a load-more button. Every row is chosen from a single FeedbackThreadsUiState
 * snapshot, and refreshing tells whether a pull refresh is running.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

@Composable
private fun BoxScope.FeedbackThreadsPullToRefreshContent(
  state: FeedbackThreadsUiState,
  model: FeedbackThreadsViewModel,
  onOpenHistory: () -> Unit,
  openingHistory: Boolean,
  onOpenTicket: (String) -> Unit,
  refreshing: MutableState<Boolean>,
) {
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item(key = "intro") { IntroContent() }
    state.errorMessage?.let { error ->
      item(key = "error") { ErrorContent(error, state, model, onOpenHistory, openingHistory) }
    }
    // The empty row appears only after a completed load with no error and no tickets, so a first
    // load or a failed load never shows it.
    if (state.loaded && !state.loading && state.errorMessage == null && state.tickets.isEmpty()) {
      item(key = "empty") { EmptyContent(state) }
    }
    // Keying by oid keeps each card's remembered state with its ticket as pages are appended;
    // LazyColumn requires these keys to be unique.
    items(state.tickets, key = { ticket -> ticket.oid }) { ticket ->
      val onOpen = remember(onOpenTicket, ticket) { { onOpenTicket(ticket.oid) } }
      FeedbackThreadTicketCard(ticket = ticket, onClick = onOpen)
    }
    // Loading wins over load-more: with loading and hasMore both true, only the loading row shows.
    // While a pull refresh runs, the loading row is skipped and the load-more check applies
    // instead.
    if (state.loading && !refreshing.value) {
      item(key = "loading") { LoadingContent() }
    } else if (state.hasMore && state.errorMessage == null) {
      item(key = "more") {
        val onLoadMore = remember(model) { model::loadMore }
        TextButton(
          onClick = onLoadMore,
          modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { LoadMoreLabel() }
      }
    }
  }
}
