/*
 * Turns diary deletion into a plain (String) -> Unit callback. Each call launches a coroutine in
 * the given scope, builds a DeleteDiaryLambda from the captured repository, diary, context and
 * album states plus the passed oid, and runs it.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage

/**
 * Holds the album states so that the deletion launched later can update them after the repository
 * call returns.
 */
internal class DeleteDiaryClickHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val diary: Diary,
    private val context: Context,
    private val pagedAlbumImagesState: MutableState<List<DiaryImage>>,
    private val hasLoadedAlbumPageState: MutableState<Boolean>,
    private val albumTotalCountState: MutableIntState
) : (String) -> Unit {
    override operator fun invoke(oid: String) {
        // Launching lets a non-suspending click callback start the deletion, and invoke returns
        // before the delete finishes.
        scope.launch {
            DeleteDiaryLambda(
                diaryRepository = diaryRepository,
                oid = oid,
                diary = diary,
                context = context,
                pagedAlbumImagesState = pagedAlbumImagesState,
                hasLoadedAlbumPageState = hasLoadedAlbumPageState,
                albumTotalCountState = albumTotalCountState
            ).invoke()
        }
    }
}
