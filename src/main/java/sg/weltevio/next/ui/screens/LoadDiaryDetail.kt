/*
 * Loads a diary's detail in two stages. A repository lookup by oid may seed the shared diaryInfo
 * state first. Then loadData runs with the same scope, repository, oid, context and states.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

private suspend fun loadDiaryDetail(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    diaryInfo: MutableState<DiaryInfo?>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    isInitialSocialLoading: MutableState<Boolean>
) {
    val diary = diaryRepository.getDiaryByOid(diaryOid)
    // Seeds only when the diary exists and no info is held yet, so an existing DiaryInfo is never
    // replaced. Both of its lists start empty.
    if (diary != null && diaryInfo.value == null) {
        diaryInfo.value = DiaryInfo(diary, emptyList(), emptyList())
        // Clearing isLoading here lets the diary show before loadData is called.
        isLoading.value = false
    }
    // Runs whether or not the lookup found a diary.
    loadData(
        scope = scope,
        diaryRepository = diaryRepository,
        diaryOid = diaryOid,
        isLoading = isLoading,
        diaryInfo = diaryInfo,
        context = context,
        isInitialSocialLoading = isInitialSocialLoading
    )
}
