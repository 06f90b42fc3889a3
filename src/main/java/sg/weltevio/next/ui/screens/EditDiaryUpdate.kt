package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

/**
 * After an edit returns with [editedOid], refetch the diary and patch the matching item
 * in the current result list; the rest of the list is kept as it is.
 */
internal suspend fun updateEditedDiary(
    diaryRepository: DiaryRepository,
    editedOid: String,
    diaries: MutableState<List<Diary>>
) {
    // If the refetch returns null, the list stays unchanged.
    val updated = diaryRepository.getDiaryByOid(editedOid) ?: return
    // Positions are kept, and only the matching item is replaced.
    diaries.value = diaries.value.map { if (it.oid == editedOid) updated else it }
}
