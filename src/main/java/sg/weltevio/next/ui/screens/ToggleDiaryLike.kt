/*
 * Switches the current like on a diary through the chat repository, then reloads the diary with
 * loadData when the call succeeds. The screen therefore shows freshly loaded data rather than a
 * locally edited copy. isLiked must be the state before the tap: true sends an unlike, false sends
 * a like.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

internal suspend fun toggleDiaryLike(
    isLiked: Boolean,
    chatRepository: ChatRepository,
    info: DiaryInfo,
    diaryOid: String,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    isLoading: MutableState<Boolean>,
    diaryInfo: MutableState<DiaryInfo?>,
    context: Context,
    isInitialSocialLoading: MutableState<Boolean>,
) {
    // Falls back to the diary's own oid when no owner oid is set
    val targetUserOid = info.diary.ownerOid.ifEmpty { info.diary.oid }
    val result =
        if (isLiked) {
            chatRepository.unlikeDiary(targetUserOid, diaryOid)
        } else {
            chatRepository.likeDiary(targetUserOid, diaryOid)
        }
    // On failure nothing is reloaded and no message is shown, so the screen keeps its previous
    // like state.
    if (result.isSuccess) {
        loadData(
            scope = scope,
            diaryRepository = diaryRepository,
            diaryOid = diaryOid,
            isLoading = isLoading,
            diaryInfo = diaryInfo,
            context = context,
            isInitialSocialLoading = isInitialSocialLoading,
        )
    }
}
