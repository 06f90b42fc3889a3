package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary

/**
 * Binds one diary to the click callback so it takes no arguments.
 */
private class DiaryClickAction(
    private val onDiaryClick: (Diary) -> Unit,
    private val diary: Diary
) : () -> Unit {
    override fun invoke() = onDiaryClick(diary)
}
