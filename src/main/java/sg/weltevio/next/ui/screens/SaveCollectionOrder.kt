/*
 * Saves a new collection order: it raises the saving flag, sends the oids in list order to the
 * repository, and on success updates the page locally and closes the reorder view.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

internal suspend fun saveCollectionOrder(
    repository: DiaryRepository,
    ordered: List<DiaryCollection>,
    savingOrderState: MutableState<Boolean>,
    pageState: MutableState<DiaryCollectionPage?>,
    showReorderState: MutableState<Boolean>,
    context: Context
) {
    savingOrderState.value = true
    val result = repository.reorderCollections(ordered.map { it.oid })
    if (result.isSuccess) {
        // A null page stays null; otherwise the list is replaced without a reload.
        pageState.value = pageState.value?.copy(collections = ordered)
        showReorderState.value = false
    }
    // Only a failed result carries an exception, so the toast appears just on failure, with fixed
    // text when the message is null.
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "排序保存失败", Toast.LENGTH_SHORT).show()
    }
    savingOrderState.value = false
}
