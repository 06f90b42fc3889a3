/*
 * Runs the first diary load for a screen. It shows the skeleton when the cache is empty or
 * pagination is uninitialized, fetches user info, and refreshes own-diary pagination when the
 * repository asks for it. Errors go to loadMoreError with paginationRetryNeedsRefresh set. The
 * finally block clears both loading flags even if a call throws or the coroutine is cancelled.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository

internal suspend fun loadInitialDiaries(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    isDiaryInitialLoading: MutableState<Boolean>,
    isPaginationRefreshing: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    paginationRetryNeedsRefresh: MutableState<Boolean>
) {
    // Fallback text used when an error carries no message.
    val renderFailureMessage = "动态加载失败，请重试"
    val shouldShowInitialSkeleton =
        diaryRepository.getCachedDiaries().isEmpty() ||
            !diaryRepository.ownDiaryPagination.value.initialized
    if (shouldShowInitialSkeleton) {
        isDiaryInitialLoading.value = true
    }
    try {
        var userInfoResult = authRepository.userInfo()
        // Without cached diaries, retry once more after a short pause with a forced refresh.
        if (userInfoResult.isFailure && diaryRepository.getCachedDiaries().isEmpty()) {
            delay(500)
            userInfoResult = authRepository.userInfo(true)
        }
        if (userInfoResult.isSuccess) {
            // Gives the user and the diary list returned with it, which the repository checks
            // against the user's diary count.
            val (user, diaries) = userInfoResult.getOrThrow()
            if (
                diaryRepository.shouldRefreshOwnDiaryPagination(
                    user.diariesCount,
                    diaries
                )
            ) {
                // Brackets only the forced refresh; if it throws, the finally below still resets
                // it.
                isPaginationRefreshing.value = true
                diaryRepository.refreshOwnDiaries(true)
                    .onSuccess {
                        loadMoreError.value = null
                        paginationRetryNeedsRefresh.value = false
                    }
                    .onFailure { error ->
                        loadMoreError.value = error.message ?: renderFailureMessage
                        paginationRetryNeedsRefresh.value = true
                    }
                isPaginationRefreshing.value = false
            }
        }
        // When pagination already exists, a user-info failure leaves the shown content without an
        // error message.
        if (
            userInfoResult.isFailure &&
            !diaryRepository.ownDiaryPagination.value.initialized
        ) {
            loadMoreError.value = userInfoResult.exceptionOrNull()?.message ?: renderFailureMessage
            paginationRetryNeedsRefresh.value = true
        }
    } finally {
        isPaginationRefreshing.value = false
        isDiaryInitialLoading.value = false
    }
}
