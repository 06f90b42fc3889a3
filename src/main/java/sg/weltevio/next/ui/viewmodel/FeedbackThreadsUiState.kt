/*
 * State for the thread list: loaded tickets, a needs-reply filter with its count, and paging and
 * loading progress.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.domain.model.FeedbackThreadTicket

data class FeedbackThreadsUiState(
    val needsReplyOnly: Boolean = false,
    val tickets: List<FeedbackThreadTicket> = emptyList(),
    val needsReplyCount: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val errorMessage: String? = null
)
