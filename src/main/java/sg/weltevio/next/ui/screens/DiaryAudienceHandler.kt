/*
 * Changes a diary's audience through the repository in a coroutine. Only when that call succeeds
 * does it rewrite the matching entry in the shared Compose list state, so a failure leaves the
 * list unchanged.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience

class DiaryAudienceHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val diaries: MutableState<List<Diary>>
) : (String, DiaryAudience) -> Unit {
    override fun invoke(oid: String, newAudience: DiaryAudience) {
        scope.launch {
            val result = diaryRepository.changeDiaryState(oid, newAudience)
            if (result.isSuccess) {
                // An audience with isAllClosed true maps to "private", and any other audience maps
                // to "public".
                val newAccessibility = if (newAudience.isAllClosed) "private" else "public"
                val current = diaries.value
                // Assigns a new list instead of mutating the old one, so the state write notifies
                // observers. Entries with other oids pass through as they are.
                diaries.value = current.map { diary ->
                    if (diary.oid != oid) {
                        diary
                    } else {
                        diary.copy(
                            visibility = newAccessibility,
                            audience = newAudience,
                            // A fully closed diary cannot stay pinned
                            isPinned = if (newAudience.isAllClosed) false else diary.isPinned
                        )
                    }
                }
            }
        }
    }
}
