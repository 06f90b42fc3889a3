/*
 * Saves the editor's fields as a collection through the repository; on success it hides the
 * editor, runs loadList and reopens the detail if it shows the saved collection, and otherwise it
 * shows a short Toast with the error or a fixed fallback text.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

internal suspend fun saveDiaryCollectionEdit(
    repository: DiaryRepository,
    title: String,
    description: String,
    isPublic: Boolean,
    updateCover: Boolean,
    coverOid: String?,
    editing: MutableState<DiaryCollection?>,
    showEditor: MutableState<Boolean>,
    scope: CoroutineScope,
    listOwnerOid: String,
    loading: MutableState<Boolean>,
    page: MutableState<DiaryCollectionPage?>,
    context: Context,
    detail: MutableState<DiaryCollection?>,
    displayedDetail: MutableState<DiaryCollection?>,
    detailRequestOid: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    detailLoadError: MutableState<String?>
) {
    // editing is read once before the suspending call so the oid and sortMode sent come from the
    // same value; when nothing is being edited both are passed as null.
    val editingValue = editing.value
    repository.saveDiaryCollection(
        collectionOid = editingValue?.oid,
        title = title,
        description = description,
        visibleToVisitors = isPublic,
        sortMode = editingValue?.sortMode,
        updateCover = updateCover,
        coverImageOid = coverOid
    ).onSuccess { saved ->
        showEditor.value = false
        loadList(scope, repository, listOwnerOid, loading, page, context)
        // Refresh the open detail when the saved collection is the one being shown
        if (detail.value?.oid == saved.oid) {
            // Example: with detail showing oid A and saved.oid equal to A, openDetail is called
            // with saved; with detail null the comparison is null == A, which is false, so only
            // the list reloads.
            openDetail(displayedDetail, detail, scope, detailRequestOid, detailLoading, detailLoadError, repository, context, saved)
        }
    }.onFailure { Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
}
