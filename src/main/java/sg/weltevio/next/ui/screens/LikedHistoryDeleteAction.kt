/*
 * Renders a delete button for one lit-history entry and runs the deletion when it is clicked. A
 * click records the entry's oid in the shared deleting state, then launches the repository delete
 * on the supplied scope. On success the entry is dropped from the shared list and the
 * pending-delete state is cleared; on failure an error toast is shown. The caller passes in the
 * isDeleting flag, which disables the button and swaps its label for a spinner.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class LikedHistoryDeleteAction(
    private val isDeleting: Boolean,
    private val item: LitHistoryItem,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val context: Context,
    private val deletingOidState: MutableState<String?>,
    private val itemsState: MutableState<List<LitHistoryItem>>,
    private val pendingDeleteState: MutableState<LitHistoryItem?>
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered across recompositions and rebuilt only when the item,
        // scope, repository or context changes.
        val onClick: () -> Unit = remember(item, scope, diaryRepository, context) {
            {
                deletingOidState.value = item.oid
                scope.launch {
                    diaryRepository.deleteLitHistory(item.oid)
                        .onSuccess {
                            // Removes every entry with this oid, so duplicates of the same record
                            // disappear together.
                            itemsState.value = itemsState.value.filterNot { other -> other.oid == item.oid }
                            pendingDeleteState.value = null
                            Toast.makeText(context, "已从点亮历史移除", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { error ->
                            Toast.makeText(
                                context,
                                error.message ?: "删除失败，请稍后重试",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    // Runs after either outcome, so the deleting marker is cleared whether the
                    // delete succeeded or failed.
                    deletingOidState.value = null
                }
            }
        }
        TextButton(onClick = onClick, enabled = !isDeleting) {
            if (isDeleting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = "删除", fontFamily = wqyMicrohei)
            }
        }
    }
}
