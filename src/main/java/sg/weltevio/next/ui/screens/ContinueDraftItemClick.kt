/*
 * Captures a draft and onContinue; each invoke calls onContinue with that same captured draft.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.CloudDiaryDraft

private class ContinueDraftItemClick(
    private val onContinue: (CloudDiaryDraft) -> Unit,
    private val draft: CloudDiaryDraft,
) : () -> Unit {
    override fun invoke() = onContinue(draft)
}
