/*
 * Sends a report about a user from a chat through the repository, with the source fixed to chat,
 * and shows a toast for either outcome.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.ChatRepository

private suspend fun submitUserReport(
    repository: ChatRepository,
    targetUserOid: String,
    reason: String,
    detail: String,
    chatOid: String,
    context: Context,
    showReportDialog: MutableState<Boolean>,
) {
    // Only success closes the report dialog. On failure the dialog stays open and the error
    // message is appended to the toast, so the user can submit again.
    repository.reportUser(
        targetUserOid = targetUserOid,
        reason = reason,
        detail = detail,
        source = "chat",
        chatOid = chatOid
    ).fold(
        onSuccess = {
            Toast.makeText(
                context,
                "\u4e3e\u62a5\u5df2\u63d0\u4ea4",
                Toast.LENGTH_SHORT
            ).show()
            showReportDialog.value = false
        },
        onFailure = { error ->
            Toast.makeText(
                context,
                "\u4e3e\u62a5\u5931\u8d25: ${error.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    )
}
