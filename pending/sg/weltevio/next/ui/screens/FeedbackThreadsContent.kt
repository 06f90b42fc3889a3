/*
 * Renders the feedback threads screen body as a composable function object, with a tab row above a
 * pull-to-refresh area that fills the padded space. A remembered refreshing flag is shared by
 * three parts. The pull gesture sets the flag and asks the view model to refresh. An effect is
 * rerun whenever the UI state's loading value changes. The threads content also receives the flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

/**
 * The UI state, view model and callbacks are fixed at construction, so showing a different state
 * takes a new instance.
 */
class FeedbackThreadsContent(
    private val uiState: FeedbackThreadsUiState,
    private val model: FeedbackThreadsViewModel,
    private val onOpenHistory: () -> Unit,
    private val openingHistory: Boolean,
    private val onOpenTicket: (String) -> Unit
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Tracks a pull-to-refresh started by the user until loading settles
        val refreshing = remember { mutableStateOf(false) }
        // Keyed on loading, so the sync reruns only when that value changes, not on every
        // recomposition.
        LaunchedEffect(uiState.loading) { syncRefreshing(uiState, refreshing) }
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The second tab is selected while only threads needing a reply are shown; otherwise
            // the first.
            TabRow(
                selectedTabIndex = if (uiState.needsReplyOnly) 1 else 0,
                containerColor = MaterialTheme.colorScheme.background,
                tabs = { tabsContent(uiState = uiState, model = model) }
            )
            // The indicator follows the local flag rather than reading uiState.loading directly.
            PullToRefreshBox(
                isRefreshing = isRefreshing(refreshing),
                onRefresh = { refreshThreads(model, refreshing) },
                modifier = Modifier.fillMaxSize(),
                content = {
                    threadsContent(
                        uiState = uiState,
                        model = model,
                        onOpenHistory = onOpenHistory,
                        openingHistory = openingHistory,
                        onOpenTicket = onOpenTicket,
                        refreshing = refreshing
                    )
                }
            )
        }
    }

    private fun isRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value

    private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
        refreshing.value = value
    }

    /**
     * Raises the flag before asking the model to refresh, so the indicator shows from the gesture
     * itself.
     */
    private fun refreshThreads(model: FeedbackThreadsViewModel, refreshing: MutableState<Boolean>) {
        setRefreshing(refreshing, true)
        model.refresh()
    }
}
