/*
 * Renders the confirm action of a delete dialog: a click first closes the dialog by clearing the
 * shared flag, then runs the suspend delete in the caller's scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository

@Composable
internal fun DeleteDiaryButton(
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    diaryOid: String,
    context: android.content.Context,
    onNavigateBack: () -> Unit,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    TextButton(onClick = {
        showDeleteConfirmDialog.value = false
        scope.launch {
            deleteDiaryAndNavigateBack(diaryRepository, diaryOid, context, onNavigateBack)
        }
    }) { Text("移至回收站") }
}
