package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary

/**
 * Navigates to the detail screen of [diary] by passing its oid to [onNavigateToDiaryDetail].
 */
internal class NavigateToDiaryDetailAction(
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val diary: Diary,
) : () -> Unit {

    /**
     * The diary is fixed at construction, so every call navigates to the same oid.
     */
    override operator fun invoke() = onNavigateToDiaryDetail(diary.oid)
}
