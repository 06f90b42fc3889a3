/*
 * Pins a diary through the repository in a coroutine. Only on success does it set isPinned on the
 * matching entry in the shared list state, and a failed call changes nothing.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

class DiaryPinHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val diaries: MutableState<List<Diary>>
) : (String) -> Unit {
    override fun invoke(oid: String) {
        scope.launch {
            val result = diaryRepository.pinDiary(oid)
            if (result.isSuccess) {
                val current = diaries.value
                // Marks every entry with this oid as pinned and reuses the others unchanged. A new
                // list is assigned so the state change is observed.
                diaries.value = current.map { diary ->
                    if (diary.oid == oid) diary.copy(isPinned = true) else diary
                }
            }
        }
    }
}
