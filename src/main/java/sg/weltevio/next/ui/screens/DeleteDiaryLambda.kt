/*
 * Runs one suspending delete through the repository. Only on success does it prune the album state
 * and show a confirmation toast. On failure it leaves all state unchanged and shows a toast with
 * the error message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage

// Deletes a diary and removes its images from the paged album.
internal class DeleteDiaryLambda(
    private val diaryRepository: DiaryRepository,
    private val oid: String,
    private val diary: Diary,
    private val context: Context,
    private val pagedAlbumImagesState: MutableState<List<DiaryImage>>,
    private val hasLoadedAlbumPageState: MutableState<Boolean>,
    private val albumTotalCountState: MutableIntState
) {
    suspend operator fun invoke() {
        diaryRepository.deleteDiary(oid).onSuccess {
            // The ids come from the images of the captured diary, not from the oid argument, and
            // are deduplicated into a set.
            val deletedOids = diary.images.map { it.oid }.toSet()
            pagedAlbumImagesState.value = pagedAlbumImagesState.value.filterNot { it.oid in deletedOids }
            if (hasLoadedAlbumPageState.value) {
                // The total is only adjusted once a page has been loaded, and is clamped at zero:
                // a total of 2 minus 3 removed ids gives 0.
                albumTotalCountState.intValue = (albumTotalCountState.intValue - deletedOids.size).coerceAtLeast(0)
            }
            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(context, "删除失败: ${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
