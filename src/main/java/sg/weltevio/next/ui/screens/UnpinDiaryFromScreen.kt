/*
 * Unpins a diary through the repository and, on success, marks the held diary as unpinned in place
 * instead of reloading it. Either outcome shows a short toast; the failure toast includes the
 * exception message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

private suspend fun unpinDiaryFromScreen(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    context: Context,
    diaryInfo: MutableState<DiaryInfo?>,
) {
    diaryRepository.unpinDiary(diaryOid).onSuccess {
        // The value is read when the callback runs; if it is null by then, it stays null.
        val info = diaryInfo.value
        diaryInfo.value = info?.copy(diary = info.diary.copy(isPinned = false))
        Toast.makeText(context, "已取消置顶", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, "取消置顶失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
