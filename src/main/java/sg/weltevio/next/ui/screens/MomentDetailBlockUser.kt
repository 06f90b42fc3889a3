/*
 * Blocks the owner of a moment through the chat repository. Only when that call succeeds does it
 * delete that owner's moments from the diary repository, show a confirmation toast, hide the block
 * dialog, call OnboardingTour.releaseClosing and then run onDismiss. On failure nothing is deleted
 * or closed and the dialog stays open. A failure toast showing the exception's message appears
 * only if the result carries an exception.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

suspend fun blockMomentOwner(
    chatRepository: ChatRepository,
    moment: Moment,
    reason: String,
    detail: String,
    diaryRepository: DiaryRepository,
    context: Context,
    onDismiss: () -> Unit,
    showBlockDialog: MutableState<Boolean>
) {
    val result = chatRepository.blockUser(
        moment.matched_diary_owner_oid,
        reason,
        detail
    )
    if (result.isSuccess) {
        diaryRepository.deleteMomentsByOwnerOid(moment.matched_diary_owner_oid)
        Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
        showBlockDialog.value = false
        OnboardingTour.releaseClosing()
        onDismiss()
    } else {
        val e = result.exceptionOrNull()
        if (e != null) {
            Toast.makeText(context, "拉黑失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
