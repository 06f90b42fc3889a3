/*
 * Moves a diary to an all-closed audience through the repository, then updates the shared UI state
 * and shows a toast with the outcome. On success it hides the rejected dialog, marks the diary as
 * deleted, removes it from the home status list and confirms with a toast. On failure it shows the
 * exception message instead.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience

internal class PrivatizeDiaryAction(
    private val diaryRepository: DiaryRepository,
    private val diaryOid: String,
    private val isPrivatizingRejected: MutableState<Boolean>,
    private val context: Context,
    private val showRejectedDialog: MutableState<Boolean>,
    private val isDeletedRejected: MutableState<Boolean>
) {
    suspend fun run() {
        val result = diaryRepository.changeDiaryState(
            diaryOid,
            DiaryAudience.allClosed()
        )
        // This flag is cleared before the result is checked, so the busy label resets on both
        // success and failure.
        isPrivatizingRejected.value = false
        if (result.isSuccess) {
            showRejectedDialog.value = false
            isDeletedRejected.value = true
            diaryRepository.removeHomeStatusItem(diaryOid)
            Toast.makeText(context, "已转为仅自己可见", Toast.LENGTH_SHORT).show()
        }
        // For a successful result exceptionOrNull is null, so only one of the two toasts appears.
        result.exceptionOrNull()?.let { throwable ->
            Toast.makeText(context, "转私密失败: ${throwable.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
