/*
 * Opens a diary's detail screen by first storing the diary in the repository's detail cache, then
 * navigating with only the diary's oid.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

internal class DiaryDetailOpener(
    private val diaryRepository: DiaryRepository,
    private val onNavigateToDiaryDetail: (String) -> Unit
) : Function1<Diary, Unit> {
    override fun invoke(diary: Diary) {
        diaryRepository.cacheDiaryForDetail(diary)
        onNavigateToDiaryDetail(diary.oid)
    }
}
