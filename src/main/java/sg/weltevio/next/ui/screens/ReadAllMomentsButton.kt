/*
 * Shows a confirm button that marks all moments as read through the repository, in the given
 * scope. On success it toasts the returned count; on failure it toasts the error. A shared flag
 * disables the button while the call runs.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository

@Composable
fun ReadAllMomentsButton(
    scope: CoroutineScope,
    repository: DiaryRepository,
    context: Context,
    isReadingAllMoments: MutableState<Boolean>,
    showReadAllMoments: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, repository, context) {
            {
                scope.launch {
                    isReadingAllMoments.value = true
                    val result = repository.markAllMomentsAsRead()
                    result.onSuccess { count ->
                        Toast.makeText(context, "已读 $count 条同频", Toast.LENGTH_SHORT).show()
                        // The dialog flag is cleared only on success, so after a failure the
                        // dialog stays open for another try.
                        showReadAllMoments.value = false
                    }
                    result.onFailure { e ->
                        Toast.makeText(context, e.message ?: "操作失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                    // The flag is cleared after either outcome, so the button is enabled again
                    // even when the request failed.
                    isReadingAllMoments.value = false
                }
            }
        },
        enabled = !isReadingAllMoments.value
    ) {
        Text("确定")
    }
}
