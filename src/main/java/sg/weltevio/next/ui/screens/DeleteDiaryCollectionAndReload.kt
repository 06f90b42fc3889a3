/*
 * Deletes a collection through the repository; on success it clears the open detail and the
 * pending-delete marker before running loadList, and on failure it shows a short Toast with the
 * error message or a fixed fallback text.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

internal suspend fun deleteDiaryCollectionAndReload(
    repository: DiaryRepository,
    collection: DiaryCollection,
    detail: MutableState<DiaryCollection?>,
    pendingDelete: MutableState<DiaryCollection?>,
    scope: CoroutineScope,
    listOwnerOid: String,
    loading: MutableState<Boolean>,
    page: MutableState<DiaryCollectionPage?>,
    context: Context
) {
    repository.deleteDiaryCollection(collection.oid).onSuccess {
        // The states are only cleared after a successful delete, so a failed attempt leaves
        // pendingDelete and detail as they were.
        detail.value = null
        pendingDelete.value = null
        loadList(scope, repository, listOwnerOid, loading, page, context)
    }.onFailure { Toast.makeText(context, it.message ?: "删除失败", Toast.LENGTH_SHORT).show() }
}
