/*
 * Changes a diary's audience through the repository and, on success, calls loadData with the same
 * scope and state holders it was built with; on failure it shows a short toast with the exception
 * message. As a suspend operator it must be called from a coroutine, and it sets no loading flag
 * itself.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryInfo

internal class ChangeAudienceAction(
    private val diaryRepository: DiaryRepository,
    private val diaryOid: String,
    private val newAudience: DiaryAudience,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val diaryInfo: MutableState<DiaryInfo?>,
    private val context: Context,
    private val isInitialSocialLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result = diaryRepository.changeDiaryState(diaryOid, newAudience)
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
        // A Result is either a success or a failure, so exactly one of the reload or the toast
        // runs.
        result.exceptionOrNull()?.let {
            Toast.makeText(context, "修改失败: ${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
