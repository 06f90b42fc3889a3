/*
 * Callable that passes its stored diary to its stored callback, binding both ahead of time.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary

internal class DiaryClickAction(
    private val onDiaryClick: (Diary) -> Unit,
    private val diary: Diary
) : (() -> Unit) {
    override fun invoke() {
        onDiaryClick(diary)
    }
}
