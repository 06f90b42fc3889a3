/*
 * Deletes a cloud draft through the sync coordinator and then brings Compose state into line with
 * the result. On success it reloads the local draft list, and if the deleted draft is the one
 * currently open, it clears the current oid and raises the deleted flag. On failure it only shows
 * a long toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.domain.model.CloudDiaryDraft

private suspend fun deleteCloudDraft(
    coordinator: DiaryDraftSyncCoordinator,
    owner: String,
    draft: CloudDiaryDraft,
    store: DiaryDraftStore,
    localDrafts: androidx.compose.runtime.MutableState<List<LocalDiaryDraft>>,
    localReadFailed: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    currentDraftOid: androidx.compose.runtime.MutableState<String?>,
    currentDraftDeleted: androidx.compose.runtime.MutableState<Boolean>
) {
    // The deletion is keyed by clientId, but the open-draft check below matches on oid.
    val deleteResult = coordinator.delete(owner, draft.clientId)
    if (deleteResult.isSuccess) {
        reloadLocalDrafts(store, localDrafts, localReadFailed, context)
        // Any other draft's deletion leaves the open draft's state alone.
        if (currentDraftOid.value == draft.oid) {
            currentDraftOid.value = null
        currentDraftDeleted.value = true
    }
    }
    deleteResult.exceptionOrNull()?.let {
        Toast.makeText(context, "本机删除未保存，草稿已保留", Toast.LENGTH_LONG).show()
    }
}
