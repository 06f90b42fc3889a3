/*
 * Reports the owner of the moment's matched diary, sending the moment and matched-diary ids with
 * source "moment", and shows the outcome in a toast. The dialog flag is cleared only on success,
 * so after a failure the dialog stays open for another try.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Moment

/**
 * 举报瞬间
 */
internal suspend fun reportMoment(
    chatRepository: ChatRepository,
    moment: Moment,
    reason: String,
    detail: String,
    context: Context,
    showReportDialog: MutableState<Boolean>
) {
    val result = chatRepository.reportUser(
        targetUserOid = moment.matched_diary_owner_oid,
        reason = reason,
        detail = detail,
        source = "moment",
        matchedDiaryOid = moment.matched_diary_oid,
        momentOid = moment.oid,
        matchedContent = moment.matched_diary_content ?: ""
    )
    result.onSuccess {
        Toast.makeText(context, "举报已提交", Toast.LENGTH_SHORT).show()
        showReportDialog.value = false
    }.onFailure { error ->
        Toast.makeText(context, "举报失败: ${error.message}", Toast.LENGTH_SHORT).show()
    }
}
