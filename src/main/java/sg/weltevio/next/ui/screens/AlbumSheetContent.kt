/*
 * Renders the album bottom sheet by handing display and callbacks to ProfileAlbumSheetContent, and
 * owns the load-more step that fetches the next album page from the repository. All paging state
 * is hoisted: the caller passes in state holders, and this function only reads and writes through
 * them. A load runs in the given coroutine scope and is guarded so only one request is in flight
 * at a time.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage

/** Album bottom sheet body; loads the next page of album images on demand. */
@Composable
internal fun ColumnScope.AlbumSheetContent(
    albumImages: List<DiaryImage>,
    displayedAlbumTotal: Int,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    context: Context,
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    albumHasMoreState: MutableState<Boolean>,
    isAlbumPageLoadingState: MutableState<Boolean>,
    albumNextOffsetState: MutableIntState,
    pagedAlbumImagesState: MutableState<List<DiaryImage>>,
    albumTotalCountState: MutableIntState,
    hasLoadedAlbumPageState: MutableState<Boolean>,
    showAlbumSheetState: MutableState<Boolean>,
) {
    // Delegation makes each local read and write go straight through the passed-in holder, so
    // assignments inside the coroutine update the caller's state, not a copy.
    var albumHasMore by albumHasMoreState
    var isAlbumPageLoading by isAlbumPageLoadingState
    var albumNextOffset by albumNextOffsetState
    var pagedAlbumImages by pagedAlbumImagesState
    var albumTotalCount by albumTotalCountState
    var hasLoadedAlbumPage by hasLoadedAlbumPageState
    var showAlbumSheet by showAlbumSheetState

    ProfileAlbumSheetContent(
        albumImages = albumImages,
        totalCount = displayedAlbumTotal,
        hasMore = albumHasMore,
        isLoadingMore = isAlbumPageLoading,
        onLoadMore = {
            if (!isAlbumPageLoading && albumHasMore) {
                // Set before launching so a second tap during the request fails the guard above
                // and starts no duplicate fetch.
                isAlbumPageLoading = true
                scope.launch {
                    // Merged images are deduplicated by oid, keeping the first occurrence:
                    // existing oids 1,2,3 plus a page of 3,4 give 1,2,3,4.
                    diaryRepository.listAlbumImages(offset = albumNextOffset).onSuccess { page ->
                        pagedAlbumImages = (pagedAlbumImages + page.images).distinctBy { it.oid }
                        albumTotalCount = page.total
                        albumNextOffset = page.nextOffset
                        albumHasMore = page.hasMore
                        hasLoadedAlbumPage = true
                    }.onFailure {
                        // With hasMore false the guard blocks every further load-more call, so a
                        // failure ends paging.
                        albumHasMore = false
                        Toast.makeText(context, "相册加载失败", Toast.LENGTH_SHORT).show()
                    }
                    // Runs after either outcome, reopening the guard for the next load.
                    isAlbumPageLoading = false
                }
            }
        },
        onClose = { showAlbumSheet = false },
        onImageClick = { index ->
            triggerProfileHaptic(haptic, hapticEnabled)
            DiaryImageViewerActivity.open(context, albumImages, index)
        },
    )
}
