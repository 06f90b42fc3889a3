/*
 * Clears the error and raises the refreshing flag before calling the repository. It then records
 * success or failure through the retry flag and the error message.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository

// Retries loading the own diaries and records the outcome in the pagination states.
internal class RefreshOwnDiariesLambda(
    private val diaryRepository: DiaryRepository,
    private val loadMoreErrorState: MutableState<String?>,
    private val isPaginationRefreshingState: MutableState<Boolean>,
    private val paginationRetryNeedsRefreshState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Clearing the error first hides the retry button while the request runs.
        loadMoreErrorState.value = null
        isPaginationRefreshingState.value = true
        try {
            diaryRepository.refreshOwnDiaries()
                .onSuccess {
                    paginationRetryNeedsRefreshState.value = false
                }
                .onFailure { error ->
                    loadMoreErrorState.value = error.message ?: "动态加载失败，请重试"
                    paginationRetryNeedsRefreshState.value = true
                }
        } finally {
            // The finally block lowers the flag even when the call throws or the coroutine is
            // cancelled, so it cannot stay true after this call ends.
            isPaginationRefreshingState.value = false
        }
    }
}
