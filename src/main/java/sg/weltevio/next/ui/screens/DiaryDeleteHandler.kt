/*
 * Deletes a diary through the repository in a coroutine. Only on success does it drop that oid
 * from the shared list state, and a failed call leaves the list untouched.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

class DiaryDeleteHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val diaries: MutableState<List<Diary>>
) : (String) -> Unit {
    override fun invoke(oid: String) {
        scope.launch {
            val result = diaryRepository.deleteDiary(oid)
            if (result.isSuccess) {
                val current = diaries.value
                // Removes every entry with this oid. An oid that is not present yields an equal
                // new list.
                diaries.value = current.filterNot { diary ->
                    diary.oid == oid
                }
            }
        }
    }
}
