package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.repository.FeedbackThreadRepository

/**
 * The signed-in user's feedback tickets, page by page, for the "all" or "needs reply" filter.
 * Every request is bound to [owner]; the repository drops answers that arrive after an account
 * change.
 */
class FeedbackThreadsViewModel(
    private val repository: FeedbackThreadRepository,
    private val owner: UserSession,
) : ViewModel() {
    private val _state = MutableStateFlow(FeedbackThreadsUiState())
    val state: StateFlow<FeedbackThreadsUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        refresh()
    }

    /** Reloads the first page of the current filter. */
    fun refresh() {
        load(page = 1)
    }

    /** Switches between all tickets and those waiting for the user's reply. */
    fun selectFilter(needsReplyOnly: Boolean) {
        if (_state.value.needsReplyOnly == needsReplyOnly) return
        _state.value = _state.value.copy(
            needsReplyOnly = needsReplyOnly,
            tickets = emptyList(),
            page = 0,
            hasMore = false,
            loaded = false,
        )
        refresh()
    }

    /** Appends the next page; nothing happens while a load runs or when no page is left. */
    fun loadMore() {
        val current = _state.value
        if (current.loading || !current.hasMore) return
        load(page = current.page + 1)
    }

    private fun load(page: Int) {
        // A newer load replaces the one in flight, so a late page never overwrites a refresh.
        loadJob?.cancel()
        val needsReplyOnly = _state.value.needsReplyOnly
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        loadJob = viewModelScope.launch {
            repository.list(owner, page, needsReplyOnly)
                .onSuccess { result ->
                    val current = _state.value
                    val tickets = if (page == 1) result.tickets else current.tickets + result.tickets
                    _state.value = current.copy(
                        // Oids are list keys, so a ticket that moved between pages appears once.
                        tickets = tickets.distinctBy { it.oid },
                        needsReplyCount = result.needsReplyCount,
                        page = page,
                        hasMore = result.hasMore,
                        loading = false,
                        loaded = true,
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        loading = false,
                        errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "反馈记录暂时没有加载出来，请重试。",
                    )
                }
        }
    }
}

class FeedbackThreadsViewModelFactory(
    private val repository: FeedbackThreadRepository,
    private val owner: UserSession,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        FeedbackThreadsViewModel(repository, owner) as T
}
