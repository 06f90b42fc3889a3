/*
 * Lazy-list item that renders FeedbackThreadHeader for the ticket held since construction,
 * whatever the index.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.FeedbackThreadTicket

internal class TicketHeaderItem(private val ticket: FeedbackThreadTicket) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeedbackThreadHeader(ticket = ticket)
    }
}
