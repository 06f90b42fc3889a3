/*
 * Starts the profile screen's first loads, the diary list through loadInitialDiaries and the first
 * album page through loadAlbumPage, each in its own coroutine inside one keyed effect. All results
 * flow back only through the state holders passed in.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage

@Composable
internal fun MyProfileScreenLoadEffect(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    isDiaryInitialLoading: MutableState<Boolean>,
    isPaginationRefreshing: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    paginationRetryNeedsRefresh: MutableState<Boolean>,
    pagedAlbumImages: MutableState<List<DiaryImage>>,
    isAlbumPageLoading: MutableState<Boolean>,
    hasLoadedAlbumPage: MutableState<Boolean>,
    albumTotalCount: MutableIntState,
    albumNextOffset: MutableIntState,
    albumHasMore: MutableState<Boolean>
) {
    // A change to either repository cancels both loads and relaunches them.
    LaunchedEffect(diaryRepository, authRepository) {
        // Diary feed and album page load in parallel coroutines.
        launch {
            // Receives the diary-side flags only; the album state goes to the second launch, so
            // the two loads never write the same holder.
            loadInitialDiaries(
                diaryRepository,
                authRepository,
                isDiaryInitialLoading,
                isPaginationRefreshing,
                loadMoreError,
                paginationRetryNeedsRefresh
            )
        }
        launch {
            loadAlbumPage(
                diaryRepository,
                pagedAlbumImages,
                isAlbumPageLoading,
                hasLoadedAlbumPage,
                albumTotalCount,
                albumNextOffset,
                albumHasMore
            )
        }
    }
}
