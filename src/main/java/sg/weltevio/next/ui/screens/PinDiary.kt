/*
 * Pins one diary through the repository and, on success, writes isPinned into the shared diary
 * state so its readers see the change.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

private suspend fun pinDiary(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    context: android.content.Context,
    diaryInfo: MutableState<DiaryInfo?>
) {
    diaryRepository.pinDiary(diaryOid)
        .onSuccess {
            // Builds new copies instead of mutating, so assigning the state notifies its readers;
            // a null state stays null.
            diaryInfo.value = diaryInfo.value?.let { info ->
                info.copy(diary = info.diary.copy(isPinned = true))
            }
            android.widget.Toast.makeText(context, "已置顶", android.widget.Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            android.widget.Toast.makeText(context, "置顶失败: ${it.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
}
