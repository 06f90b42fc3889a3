/*
 * Draws one row of a lazy list of cloud drafts. It picks the draft by index, sets its three badge
 * flags by checking whether its clientId is in each id set, and marks it current when its oid
 * matches currentDraftOid. CloudDraftCard gets these flags plus two callbacks. Delete only stores
 * the draft in draftToDelete, so whatever observes that state performs the real deletion.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import sg.weltevio.next.domain.model.CloudDiaryDraft

private class CloudDraftItemContent(
    private val items: List<CloudDiaryDraft>,
    private val recoveryClientIds: Set<String>,
    private val cloudConflictIds: Set<String>,
    private val unresolvedPublicationIds: Set<String>,
    private val currentDraftOid: String?,
    private val onContinue: (CloudDiaryDraft) -> Unit,
    private val draftToDelete: androidx.compose.runtime.MutableState<CloudDiaryDraft?>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, or the lookup throws.
        val draft = items[index]
        val hasLocalRecoveryGuard = draft.clientId in recoveryClientIds
        val hasCloudConflict = draft.clientId in cloudConflictIds
        val hasUnresolvedPublication = draft.clientId in unresolvedPublicationIds
        val isCurrentDraft = draft.oid == currentDraftOid
        // Remembered so the card gets the same lambda across recompositions until onContinue or
        // draft changes.
        val onContinueDraft = remember(onContinue, draft) { { onContinue(draft) } }
        // Keyed only on draft, because draftToDelete is a fixed field of this instance.
        val onDeleteDraft = remember(draft) { { draftToDelete.value = draft } }
        CloudDraftCard(
            draft = draft,
            hasLocalRecoveryGuard = hasLocalRecoveryGuard,
            hasCloudConflict = hasCloudConflict,
            hasUnresolvedPublication = hasUnresolvedPublication,
            isCurrentDraft = isCurrentDraft,
            onContinue = onContinueDraft,
            onDelete = onDeleteDraft
        )
    }
}
