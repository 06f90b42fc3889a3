/*
 * Renders the confirm button that deletes a rejected diary through DiaryRepository on the caller's
 * coroutine scope. It shares three flags with its dialog: isDeletingRejected blocks repeat clicks
 * and disables this button and the cancel button, showDeleteConfirmDialog is cleared on success,
 * and isDeletedRejected is set on success. A Toast reports either outcome.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 删除已拒收日记的确认按钮内容
 */
internal class DeleteRejectedButtonContent(
    private val scope: CoroutineScope,
    private val isDeletingRejected: MutableState<Boolean>,
    private val diaryRepository: DiaryRepository,
    private val diaryOid: String,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val isDeletedRejected: MutableState<Boolean>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every captured value is a key, so a new diary id or scope gives a fresh lambda instead
        // of one still deleting the old diary.
        val onClick = remember(
            scope,
            isDeletingRejected,
            diaryRepository,
            diaryOid,
            showDeleteConfirmDialog,
            isDeletedRejected,
            context
        ) {
            {
                // Checking before setting drops a second click that arrives before recomposition
                // disables the button.
                if (!isDeletingRejected.value) {
                    isDeletingRejected.value = true
                    scope.launch {
                        val result = diaryRepository.deleteDiary(diaryOid)
                        // Cleared before the result is inspected, so the button becomes enabled
                        // again after a failure as well as a success.
                        isDeletingRejected.value = false
                        if (result.isSuccess) {
                            showDeleteConfirmDialog.value = false
                            isDeletedRejected.value = true
                            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                        }
                        // Null on success, so only a failed delete shows this message, and the
                        // dialog stays open.
                        result.exceptionOrNull()?.let {
                            Toast.makeText(context, "删除失败: ${it.message}", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = !isDeletingRejected.value
        ) {
            Text(
                text = if (isDeletingRejected.value) "删除中..." else "确认删除",
                color = Color(0xFFE35D6A),
                fontFamily = wqyMicrohei
            )
        }
    }
}
