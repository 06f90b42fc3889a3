package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

/**
 * Loads the next page of diary results, bridging the state/repository handles this
 * screen owns into the [loadMore] helper.
 */
class LoadMoreAction(
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val canLoadMoreState: MutableState<Boolean>,
    private val diaryRepository: DiaryRepository,
    private val searchTextState: MutableState<String>,
    private val offsetState: MutableState<Int>,
    private val diariesState: MutableState<List<Diary>>
) : suspend CoroutineScope.() -> Unit {
    // The captured scope is used rather than the receiver.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The receiver is unused. Every call passes the same captured scope and state holders, so
        // repeated calls share one offset, loading flag and diary list.
        loadMore(
            scope,
            isLoadingState,
            canLoadMoreState,
            diaryRepository,
            searchTextState,
            offsetState,
            diariesState
        )
    }
}
