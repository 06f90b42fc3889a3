/*
 * Loads one diary's info by oid into state, raising the loading flag around the repository call
 * and toasting the error on failure.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

internal suspend fun loadData(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    isLoading: MutableState<Boolean>,
    diaryInfo: MutableState<DiaryInfo?>,
    context: Context,
    isInitialSocialLoading: MutableState<Boolean>
) {
    isLoading.value = true
    diaryRepository.getDiaryInfo(diaryOid).onSuccess {
        // On failure diaryInfo keeps its previous value.
        diaryInfo.value = it
    }.onFailure {
        Toast.makeText(context, "加载失败: ${it.message}", Toast.LENGTH_SHORT).show()
    }
    // Both flags are cleared after success and after failure alike.
    isLoading.value = false
    isInitialSocialLoading.value = false
}
