package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import sg.weltevio.next.domain.model.Diary

/**
 * Writes a freshly translated title/markdown back onto the matching diary in the
 * in-memory list state.
 */
class DiaryListUpdater(
    private val diariesState: MutableState<List<Diary>>,
    private val diary: Diary
) : (String, String) -> Unit {
    override fun invoke(translatedTitle: String, translatedMarkdown: String) {
        // A new list is assigned so state observers see the change. Every entry with a matching
        // oid is updated, and no match leaves entries unchanged.
        diariesState.value = diariesState.value.map { currentDiary ->
            if (currentDiary.oid == diary.oid) {
                currentDiary.copy(
                    title = translatedTitle,
                    markdownContent = translatedMarkdown
                )
            } else {
                currentDiary
            }
        }
    }
}
