/*
 * Shows a red delete button for one collection. Tapping it launches a coroutine on the caller's
 * scope that hands the collection, the owner oid, the context and the shared detail,
 * pending-delete, loading and page states to deleteDiaryCollectionAndReload; the button itself
 * holds no state.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

@Composable
internal fun CollectionActionButton(
    scope: CoroutineScope,
    repository: DiaryRepository,
    collection: DiaryCollection,
    listOwnerOid: String,
    context: Context,
    detailState: MutableState<DiaryCollection?>,
    pendingDeleteState: MutableState<DiaryCollection?>,
    loadingState: MutableState<Boolean>,
    pageState: MutableState<DiaryCollectionPage?>
) {
    TextButton(
        onClick = {
            scope.launch {
                // Running inside scope.launch lets this call suspend, and it is cancelled with the
                // caller's scope, not when this button leaves composition.
                deleteDiaryCollectionAndReload(repository, collection, detailState, pendingDeleteState, scope, listOwnerOid, loadingState, pageState, context)
            }
        }
    ) { Text("删除合集", color = MaterialTheme.colorScheme.error) }
}
