package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary

/**
 * Opens the detail screen for the given diary.
 */
class DiaryDetailNavigator(
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val diary: Diary
) : () -> Unit {
    override fun invoke() {
        openDiary()
    }

    fun openDiary() {
        // Only the diary's oid is passed on, not the diary object.
        onNavigateToDiaryDetail(diary.oid)
    }
}
