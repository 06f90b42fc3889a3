/*
 * Delete button for a pending comment: a tap launches a coroutine in the given scope that deletes
 * the comment through ChatRepository. On success it clears pendingDeleteComment and calls
 * loadData; on failure it shows the error. isDeletingComment is shared with the cancel button, so
 * while the request runs both buttons are disabled and this label changes.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class DeleteCommentButton(
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val diaryOid: String,
    private val comment: Comment,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val diaryRepository: DiaryRepository,
    private val diaryInfo: MutableState<DiaryInfo?>,
    private val isInitialSocialLoading: MutableState<Boolean>,
    private val isDeletingComment: MutableState<Boolean>,
    private val pendingDeleteComment: MutableState<Comment?>,
) {
    @Composable
    operator fun invoke() {
        val enabled = !isDeletingComment.value
        // The click lambda is remembered, so recompositions reuse one instance while the keyed
        // dependencies stay the same; a change to any key builds a new lambda.
        val onClick: () -> Unit = remember(
            scope,
            chatRepository,
            diaryOid,
            comment,
            context,
            isLoading,
            diaryRepository,
            diaryInfo,
            isInitialSocialLoading,
        ) {
            {
                scope.launch {
                    isDeletingComment.value = true
                    val result = chatRepository.deleteDiaryComment(diaryOid, comment.oid)
                    if (result.isSuccess) {
                        Toast.makeText(context, "留言删除成功", Toast.LENGTH_SHORT).show()
                        // Clearing the pending comment only on success keeps the target set after
                        // a failure, so the delete can be tried again.
                        pendingDeleteComment.value = null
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
                    result.exceptionOrNull()?.let {
                        Toast.makeText(context, "删除失败: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
                    // The reset runs after both outcomes and re-enables this button and the cancel
                    // button whether the delete succeeded or failed.
                    isDeletingComment.value = false
                }
            }
        }

        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            // The label follows the same flag as enabled, so a disabled button always shows the
            // in-progress text.
            Text(
                text = if (isDeletingComment.value) "删除中..." else "删除",
                color = MaterialTheme.colorScheme.error,
                fontFamily = wqyMicrohei,
            )
        }
    }
}
