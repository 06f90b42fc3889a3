/*
 * Fetches the album page and writes its images, total, next offset and has-more flag into the
 * caller's Compose state holders. The loading flag goes up only when no images are shown yet, and
 * it drops after success or failure alike.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage

internal suspend fun loadAlbumPage(
    diaryRepository: DiaryRepository,
    pagedAlbumImages: MutableState<List<DiaryImage>>,
    isAlbumPageLoading: MutableState<Boolean>,
    hasLoadedAlbumPage: MutableState<Boolean>,
    albumTotalCount: MutableIntState,
    albumNextOffset: MutableIntState,
    albumHasMore: MutableState<Boolean>
) {
    isAlbumPageLoading.value = pagedAlbumImages.value.isEmpty()
    diaryRepository.listAlbumImages().onSuccess { page ->
        // Keep already loaded further pages when the first page is reloaded.
        val mergeExistingAlbumPages =
            hasLoadedAlbumPage.value && pagedAlbumImages.value.size > page.images.size
        pagedAlbumImages.value = if (mergeExistingAlbumPages) {
            (page.images + pagedAlbumImages.value).distinctBy { it.oid }
        } else {
            page.images
        }
        albumTotalCount.intValue = page.total
        albumNextOffset.intValue = if (mergeExistingAlbumPages) {
            // The merged list can outrun the server's offset: with 20 images kept and nextOffset
            // 10, the offset becomes 20.
            maxOf(page.nextOffset, pagedAlbumImages.value.size)
        } else {
            page.nextOffset
        }
        albumHasMore.value = albumNextOffset.intValue < page.total
        hasLoadedAlbumPage.value = true
    }
    isAlbumPageLoading.value = false
}
