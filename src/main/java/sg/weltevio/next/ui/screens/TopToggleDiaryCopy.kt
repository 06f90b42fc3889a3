/*
 * Maps a diary to a copy whose isPinned is false.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary

internal object TopToggleDiaryCopy : ((Diary) -> Diary) {
    override fun invoke(diary: Diary): Diary = diary.copy(isPinned = false)
}
