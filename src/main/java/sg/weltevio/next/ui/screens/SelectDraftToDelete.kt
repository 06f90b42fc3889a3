/*
 * Each invoke writes the captured draft into draftToDelete, replacing any draft selected there
 * before.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.CloudDiaryDraft

private class SelectDraftToDelete(
    private val draft: CloudDiaryDraft,
    private val draftToDelete: MutableState<CloudDiaryDraft?>,
) : () -> Unit {
    override fun invoke() {
        draftToDelete.value = draft
    }
}
